/*
 * Renders one lazy-list row by index, choosing the composable that matches the row's variant and
 * passing it the selected agent's avatar, then adds 12 dp of spacing below it.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeFeedRowContent(
    private val items: List<HomeFeedRow>,
    private val selectedAgent: HomeAgentItem,
    private val onNavigate: (String) -> Unit,
    private val userAvatarUrl: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val row = items[index]
        when (row) {
            HomeFeedRow.WelcomeCard -> {
                HomeWelcomeFeedCardRow(selectedAgent.avatarRes, onNavigate)
            }
            is HomeFeedRow.FeedCard -> {
                HomeFeedCardMessageRow(row.card, selectedAgent.avatarRes, onNavigate)
            }
            is HomeFeedRow.TextMessage -> {
                val message = row.message
                // A message that carries a network error shows the error row in place of the chat
                // bubble.
                if (message.networkError != null) {
                    HomeChatNetworkErrorRow(message.networkError)
                } else {
                    HomeChatMessageBubble(
                        message = message,
                        userAvatarUrl = userAvatarUrl,
                        agentAvatarRes = selectedAgent.avatarRes,
                    )
                }
            }
        }
        // The spacer sits outside the when, so every variant, including the welcome card, gets the
        // same gap.
        Spacer(Modifier.height(12.dp))
    }
}
