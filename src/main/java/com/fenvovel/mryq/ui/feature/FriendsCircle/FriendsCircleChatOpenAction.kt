/*
 * Click handler that opens the group chat route for a chat item, titled with its nickname.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.ui.navigation.Routes

internal class FriendsCircleChatOpenAction(
    private val item: FriendsCircleChatItem,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Falls back to item.id when targetId is null, empty or whitespace-only.
        val targetId = item.targetId?.takeIf { it.isNotBlank() } ?: item.id
        onNavigate(Routes.groupChat(targetId, groupName = item.nickname))
    }
}
