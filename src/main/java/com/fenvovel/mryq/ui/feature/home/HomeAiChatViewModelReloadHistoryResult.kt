/*
 * Loads chat history for a session id the caller has already resolved, with the view model's
 * history limit.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.api.ai.AiChatHistoryResponse
import com.fenvovel.mryq.network.ApiResponse

internal class HomeAiChatViewModelReloadHistoryResult(
    private val viewModel: HomeAiChatViewModel,
    private val resolvedSessionId: String
) {
    suspend operator fun invoke(): ApiResponse<AiChatHistoryResponse> {
        // The id is passed exactly as given, with no trimming or blank check.
        return viewModel.aiChatApi.getHistory(
            sessionId = resolvedSessionId,
            limit = viewModel.historyLimit
        )
    }
}
