/*
 * Renders the topic at a given index as one grid item: a white column holding top spacing, a
 * TopicItemCard with horizontal padding, bottom spacing and a 1dp divider. The class holds the
 * list and both callbacks, so the grid only passes an index. onTopicClick is bound to the specific
 * topic before it reaches the card, while onNavigate is forwarded unchanged.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.api.content.TopicItem

class TopicItemContent(
    private val items: List<TopicItem>,
    private val onTopicClick: (TopicItem) -> Unit,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    internal fun LazyStaggeredGridItemScope.Content(
        index: Int
    ) {
        // The index must lie within items, because an out-of-range index throws from the list
        // access.
        items[index].also { topic ->
            Column(
                Modifier.background(
                    Color.White
                )
            ) {
                Spacer(
                    Modifier.height(
                        12.dp
                    )
                )
                TopicItemCard(
                    topic, { onTopicClick(topic) }, onNavigate, Modifier.padding(
                        horizontal = 16.dp
                    )
                )
                Spacer(
                    Modifier.height(
                        16.dp
                    )
                )
                // Divider
                Divider(
                    color = Color(
                        0xFFF5F5F5
                    ),
                    height = 1.dp
                )
            }
        }
    }
}
