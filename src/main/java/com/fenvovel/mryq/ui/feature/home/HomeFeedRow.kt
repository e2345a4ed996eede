/*
 * Wraps each home feed entry with a key; prefixes keep message 5 and card 5 distinct, as text_5
 * and card_5.
 */
package com.fenvovel.mryq.ui.feature.home

sealed class HomeFeedRow(val rowKey: String) {
    data class TextMessage(val message: HomeChatMessageItem) : HomeFeedRow("text_" + message.id)

    data class FeedCard(val card: HomeFeedCardItem) : HomeFeedRow("card_" + card.cardId)

    data object WelcomeCard : HomeFeedRow("welcome_card")
}
