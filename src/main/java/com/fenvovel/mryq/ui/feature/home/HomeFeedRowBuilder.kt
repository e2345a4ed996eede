/*
 * Turns chat history and live cards into the ordered rows of the home feed. History is first
 * filtered and sorted by time, then an optional welcome row goes first, followed by history rows
 * and then realtime cards. One set of card ids is shared by both passes, so each card appears once
 * and the history copy wins.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.api.ai.AiChatHistoryMessage

object HomeFeedRowBuilder {

    fun sortedDisplayMessages(messages: List<AiChatHistoryMessage>): List<AiChatHistoryMessage> {
        // Card, thinking, error and timeout messages are kept even without text, while other
        // messages need non-blank content. The date comes from timestamp, or from created_at when
        // timestamp is null, and an unparseable date becomes Long.MAX_VALUE so that message sorts
        // last.
        return messages
            .filter { message ->
                when {
                    message.type.equals("card", ignoreCase = true) -> true
                    message.type.equals("thinking", ignoreCase = true) -> true
                    message.type.equals("error", ignoreCase = true) -> true
                    message.type.equals("timeout", ignoreCase = true) -> true
                    !message.content?.trim().isNullOrBlank() -> true
                    else -> false
                }
            }
            .sortedBy { message ->
                HomeChatDataHelper.parseIsoDate(message.timestamp ?: message.created_at)?.time ?: Long.MAX_VALUE
            }
    }

    fun rebuildFeedRows(
        historyMessages: List<AiChatHistoryMessage>,
        realtimeCards: List<HomeFeedCardItem>
    ): List<HomeFeedRow> {
        val rows = mutableListOf<HomeFeedRow>()
        val seenCardIds = linkedSetOf<String>()
        val displayMessages = sortedDisplayMessages(historyMessages)

        // The welcome card is shown only when no onboarding card exists in history or realtime cards
        val hasOnboardingCard = displayMessages.any { message ->
            HomeFeedCardParser.parseHistoryCard(message)?.kind == HomeFeedCardKind.GalaOnboarding
        } || realtimeCards.any { card -> card.kind == HomeFeedCardKind.GalaOnboarding }
        if (!hasOnboardingCard) {
            rows.add(HomeFeedRow.WelcomeCard)
        }

        displayMessages.forEach { message ->
            val card = HomeFeedCardParser.parseHistoryCard(message)
            if (card != null) {
                // Because add returns false for a repeated cardId, only the earliest occurrence
                // becomes a row.
                if (seenCardIds.add(card.cardId)) {
                    rows.add(HomeFeedRow.FeedCard(card))
                }
            } else {
                // Non-card messages that the helper cannot convert yield null and are dropped.
                HomeChatDataHelper.toChatMessageItem(message)?.let { item ->
                    rows.add(HomeFeedRow.TextMessage(item))
                }
            }
        }

        realtimeCards.forEach { card ->
            if (seenCardIds.add(card.cardId)) {
                rows.add(HomeFeedRow.FeedCard(card))
            }
        }

        return rows
    }
}
