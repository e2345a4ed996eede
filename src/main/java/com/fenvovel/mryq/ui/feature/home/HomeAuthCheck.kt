/*
 * Runs as a suspend launch block: if a non-blank auth token is stored, it binds the chat view
 * model to the context and then loads feed history.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context

import com.fenvovel.mryq.auth.AuthStorage

import kotlinx.coroutines.CoroutineScope

internal class HomeAuthCheck(
    private val homeAiChatViewModel: HomeAiChatViewModel,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (AuthStorage.getToken().isNullOrBlank()) return
        homeAiChatViewModel.bindRealtimeCardContext(context)
        homeAiChatViewModel.loadFeedHistoryIfNeeded()
    }
}
