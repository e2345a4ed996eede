/*
 * Collects auth events for the home chat view model; any event other than Unauthorized passes
 * through without touching the view model.
 */
package com.fenvovel.mryq.ui.feature.home

import com.fenvovel.mryq.auth.AuthEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Bridges [AuthEvent.Unauthorized] into [HomeAiChatViewModel.resetForLogout].
 */
internal class HomeAiChatViewModelAuthCollector(
    private val viewModel: HomeAiChatViewModel
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        if (value is AuthEvent.Unauthorized) {
            viewModel.resetForLogout()
        }
    }
}
