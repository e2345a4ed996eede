/*
 * Carries one chat entry as immutable values, with conversation type, target and unread count
 * optional through defaults.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

data class FriendsCircleChatItem(
    val id: String,
    val conversationType: String = "",
    val targetId: String? = null,
    val nickname: String,
    val avatar: String?,
    val sourceTag: String,
    val preview: String,
    val time: String,
    val unreadCount: Int = 0
)
