/*
 * Forwards each collected home feed card to the view model's appendRealtimeCard, one call per
 * emission.
 */
package com.fenvovel.mryq.ui.feature.home

import kotlinx.coroutines.flow.FlowCollector

internal class HomeAiChatViewModelRealtimeCardCollector(
    private val viewModel: HomeAiChatViewModel
) : FlowCollector<HomeFeedCardItem> {
    override suspend fun emit(value: HomeFeedCardItem) {
        viewModel.appendRealtimeCard(value)
    }
}
