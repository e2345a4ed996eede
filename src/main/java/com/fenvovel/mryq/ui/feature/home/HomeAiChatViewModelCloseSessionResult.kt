/*
 * Wraps closing one chat session as a suspend invokable; the API is read from the view model when
 * invoked, not when constructed.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.network.ApiResponse

internal class HomeAiChatViewModelCloseSessionResult(
    private val viewModel: HomeAiChatViewModel,
    private val sessionId: String
) {
    suspend operator fun invoke(): ApiResponse<Any?> {
        return viewModel.aiChatApi.closeSession(sessionId)
    }
}
