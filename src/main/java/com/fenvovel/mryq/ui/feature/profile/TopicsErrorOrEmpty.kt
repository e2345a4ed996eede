/*
 * Fills the topics list slot when there is nothing to show. A timeout in the view model's topics
 * refresh error gives a 300 dp error panel with retry; any other case gives a 300 dp empty
 * placeholder.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.WenbanEmptyState

class TopicsErrorOrEmpty(
    private val spaceViewModel: SpaceViewModel,
    private val targetIdForRequests: String,
    private val isMySpaceState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        // Errors that are not timeouts fall through to the empty state, not to the error panel.
        if (isTimeoutError(spaceViewModel.topicsRefreshError)) {
            val modifier = Modifier.fillMaxWidth().height(300.dp)
            // isMySpaceState is read when retry runs and is not a remember key, so retry uses its
            // current value.
            val retry = remember(spaceViewModel, targetIdForRequests) {
                {
                    // Own space loads without a target id
                    spaceViewModel.fetchMyTopics(if (isMySpaceState.value) null else targetIdForRequests)
                }
            }
            NetworkErrorState(
                modifier = modifier,
                onRetry = retry,
            )
        } else {
            WenbanEmptyState(
                modifier = Modifier.fillMaxWidth().height(300.dp),
                title = "暂无话题",
                topPadding = 0.dp,
            )
        }
    }
}
