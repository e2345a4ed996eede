/*
 * Fetches history for the given session; the view model's history limit is read at invocation, not
 * at construction.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.api.ai.AiChatHistoryResponse
import com.fenvovel.mryq.network.ApiResponse

internal class HomeAiChatViewModelSyncHistoryResult(
    private val viewModel: HomeAiChatViewModel,
    private val sessionId: String
) {
    suspend operator fun invoke(): ApiResponse<AiChatHistoryResponse> {
        return viewModel.aiChatApi.getHistory(sessionId, limit = viewModel.historyLimit)
    }
}
