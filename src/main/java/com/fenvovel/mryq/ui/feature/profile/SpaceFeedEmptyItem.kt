/*
 * Renders the placeholder row shown when the space feed has no items. If the last feed refresh
 * error counts as a timeout, it shows a network-error panel whose retry re-fetches the target
 * user's "moment" feed. Otherwise it shows a plain empty-state message.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.WenbanEmptyState

internal class SpaceFeedEmptyItem(
    private val spaceViewModel: SpaceViewModel,
    private val targetIdForRequests: String
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        if (isTimeoutError(spaceViewModel.feedRefreshError)) {
            // Keyed on the view model and target id, so the same retry lambda survives
            // recompositions and is rebuilt only when either changes.
            val fetchMoments = remember(spaceViewModel, targetIdForRequests) { { spaceViewModel.fetchUserFeed(targetIdForRequests, "moment") } }
            NetworkErrorState(modifier = Modifier.fillMaxWidth().height(300.dp), onRetry = fetchMoments)
        } else {
            // Any error that isTimeoutError rejects also ends up here and looks like ordinary
            // empty content; both branches share the 300dp height.
            WenbanEmptyState(
                modifier = Modifier.fillMaxWidth().height(300.dp),
                text = "暂无动态",
                topPadding = 0.dp
            )
        }
    }
}
