/*
 * Maps a home session to a conversation row, keeping its ID and last message and fixing the other
 * fields.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.R

fun HomeSessionItem.toAgentConversationItem(): AgentConversationItem {
    return AgentConversationItem(
        id            = sessionId,
        name          = "问伴",
        avatarRes     = R.drawable.agent_dd,
        lastMessage   = lastMessage,
        isOfficial    = true,
    )
}
