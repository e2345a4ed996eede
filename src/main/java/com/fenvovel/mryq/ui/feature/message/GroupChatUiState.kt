/*
 * Holds the group chat screen's state; the defaults describe an empty, idle, disconnected chat
 * with no conversation id yet.
 */
package com.fenvovel.mryq.ui.feature.message

data class GroupChatUiState(
    val groupId: String = "group_3d0932f8",
    val conversationId: String? = null,
    val title: String = "群聊",
    val memberCount: Int? = null,
    val announcement: String? = null,
    val messages: List<ChatItem> = emptyList(),
    val loading: Boolean = false,
    val connected: Boolean = false,
    val error: String? = null,
    val scrollToLatestNonce: Long = 0L
)
