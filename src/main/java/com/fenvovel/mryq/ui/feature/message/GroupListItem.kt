/*
 * Shows the group at one list position as a GroupRow. Its click handler reports that group's id
 * and name.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun GroupListItem(
    items: List<GroupItem>,
    index: Int,
    brand: Color,
    onEnterGroup: (String, String) -> Unit,
) {
    // The index must be inside the list's bounds, or this lookup throws.
    val item = items[index]
    // The lambda is rebuilt only when the callback or the item changes, so GroupRow gets the same
    // instance otherwise.
    val onClick = remember(onEnterGroup, item) {
        { onEnterGroup(item.groupId, item.name) }
    }
    GroupRow(
        item,
        brand,
        onClick,
    )
}
