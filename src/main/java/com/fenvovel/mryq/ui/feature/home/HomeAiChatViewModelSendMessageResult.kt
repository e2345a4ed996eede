/*
 * Sends the user's text to the chat API, attaching the view model's active session id only when it
 * is usable.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.api.ai.AiChatSendMessageRequest
import com.fenvovel.mryq.api.ai.AiChatSendMessageResponse
import com.fenvovel.mryq.network.ApiResponse

internal class HomeAiChatViewModelSendMessageResult(
    private val viewModel: HomeAiChatViewModel,
    private val text: String
) {
    suspend operator fun invoke(): ApiResponse<AiChatSendMessageResponse> {
        return viewModel.aiChatApi.sendMessage(
            AiChatSendMessageRequest(
                message = text,
                session_id = viewModel.activeSessionId?.trim()?.takeIf { it.isNotBlank() }
            )
        )
    }
}
