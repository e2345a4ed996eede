/*
 * Draws one chat row in a lazy list: the card for items[index] with a remembered open action, then
 * a thin inset divider unless the row is the last conversation.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FriendsCircleChatListItem(
    index: Int,
    items: List<FriendsCircleChatItem>,
    onNavigate: (String) -> Unit,
    conversations: List<FriendsCircleChatItem>,
) {
    val item = items[index]
    // Keyed on item and onNavigate, so recompositions reuse the same click object while those two
    // values are unchanged.
    val onChatItemClick = remember(item, onNavigate) { FriendsCircleChatOpenAction(item, onNavigate) }
    FriendsCircleChatCard(item = item, onClick = onChatItemClick)
    // Checks the id against conversations rather than items. The divider is skipped only when this
    // row's id equals the id of the last conversation.
    if (item.id != conversations.lastOrNull()?.id) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 80.dp),
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0),
        )
    }
}
