/*
 * Supplies an empty placeholder for a staggered grid: an EmptyState with a fixed 300dp height and
 * a no-topics title, typed as a LazyStaggeredGridItemScope lambda so it can be passed directly as
 * item content.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.components.EmptyState

val myTopicEmptyItem: @Composable LazyStaggeredGridItemScope.() -> Unit = {
                            EmptyState(
                                modifier = Modifier.height((300.dp)),
                                title = "暂无话题",
                            )
                        }
