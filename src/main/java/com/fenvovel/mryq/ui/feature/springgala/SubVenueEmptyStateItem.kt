/*
 * Renders the placeholder for a sub-venue list that has no program rows. It reads the view model's
 * last refresh error and shows either a retryable network-error view or a plain empty message,
 * both at the same fixed height.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkErrorState

internal class SubVenueEmptyStateItem(
    private val viewModel: CommunitySpringGalaViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val refreshError = viewModel.refreshError
        // Only when isTimeoutError() is true does the retry view appear, and its button calls
        // refresh() again. Any other refresh error value falls through to the empty message.
        if (refreshError.isTimeoutError()) {
            NetworkErrorState(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                onRetry = {
                    viewModel.refresh()
                },
            )
        } else {
            EmptyState(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                text = "暂无节目数据",
            )
        }
    }
}
