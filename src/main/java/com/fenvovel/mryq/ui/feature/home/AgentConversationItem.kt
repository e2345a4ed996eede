/*
 * Holds one conversation row's display data; by default it is official and has no unread count.
 */
package com.fenvovel.mryq.ui.feature.home

data class AgentConversationItem(
    val id: String,
    val name: String,
    val avatarRes: Int,
    val lastMessage: String,
    val isOfficial: Boolean = true,
    val unreadCount: Int = 0,
    val unreadOnAvatar: Boolean = false
)
