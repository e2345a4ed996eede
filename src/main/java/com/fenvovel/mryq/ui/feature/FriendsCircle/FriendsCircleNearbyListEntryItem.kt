/*
 * Draws one nearby-list row: the entry at the index goes to the friend, group or activity
 * composable according to its kind, and a divider follows. Only group rows get a tap callback,
 * which writes the tapped item to selectedGroupItem.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.api.content.NearbyContentItem

/**
 * 单条 [NearbyListEntry]，后跟 0.5dp 分割线（封装在本类内）。
 */
class FriendsCircleNearbyListEntryItem(
    private val items: List<NearbyListEntry>,
    private val onNavigate: (String) -> Unit,
    private val selectedGroupItem: MutableState<NearbyContentItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        when (val entry = items[index]) {
            is NearbyListEntry.Friend -> FriendsCircleNearbyListItem(
                user = entry.user,
                onNavigate = onNavigate,
            )
            is NearbyListEntry.Group -> {
                val item = entry.item
                // remember keeps one selector instance per row across recompositions instead of
                // creating a new callback on each pass.
                val onTap = remember {
                    FriendsCircleGroupItemSelector(selectedGroupItem)
                }
                FriendsCircleNearbyGroupItem(
                    item = item,
                    onNavigate = onNavigate,
                    onShowJoinSheet = onTap,
                )
            }
            is NearbyListEntry.Activity -> FriendsCircleNearbyActivityItem(
                item = entry.item,
                onNavigate = onNavigate,
            )
        }
        // Sits outside the when, so every entry, including the last, is followed by a divider.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0),
        )
    }
}
