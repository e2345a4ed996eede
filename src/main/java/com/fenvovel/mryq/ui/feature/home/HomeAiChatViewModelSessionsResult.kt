/*
 * Requests one page of chat sessions; page size and offset are read from the view model on each
 * invocation, so the caller must advance sessionOffset.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.api.ai.AiChatSessionListResponse
import com.fenvovel.mryq.network.ApiResponse

internal class HomeAiChatViewModelSessionsResult(
    private val viewModel: HomeAiChatViewModel
) {
    suspend operator fun invoke(): ApiResponse<AiChatSessionListResponse> =
        viewModel.aiChatApi.getSessions(
            limit = viewModel.dialogueListPageSize,
            offset = viewModel.sessionOffset
        )
}
