/*
 * Fetches chat history for one session, capped at the view model's history limit, when invoked.
 */
package com.fenvovel.mryq.ui.feature.home

internal class HomeAiChatViewModelFeedHistoryResult(
    private val viewModel: HomeAiChatViewModel,
    private val sessionId: String
) {
    suspend operator fun invoke() = viewModel.aiChatApi.getHistory(sessionId, limit = viewModel.historyLimit)
}
