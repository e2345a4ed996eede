/*
 * Defers the home onboarding check on the view model's chat API until invoked.
 */
package com.fenvovel.mryq.ui.feature.home

internal class HomeAiChatViewModelEnsureResult(
    private val viewModel: HomeAiChatViewModel
) {
    suspend operator fun invoke() = viewModel.aiChatApi.ensureHomeOnboarding()
}
