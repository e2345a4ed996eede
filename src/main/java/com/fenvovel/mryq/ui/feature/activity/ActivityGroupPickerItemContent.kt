/*
 * Draws one picker row for a given index by looking up that group and passing
 * PosterGroupPickerItem the negated sending flag.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ActivityGroupPickerItemContent(
    private val `$groups`: List<PosterShareGroup>,
    private val `$isSending`: Boolean,
    private val `$onGroupSelected`: (PosterShareGroup) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val group = `$groups`[index]
        PosterGroupPickerItem(group, !`$isSending`) {
            // The callback is given the group looked up here, not the index.
            `$onGroupSelected`(group)
        }
    }
}
