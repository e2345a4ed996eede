/*
 * Renders the 300 dp placeholder for the space's activity list when it has nothing to show. If the
 * last activity refresh failed with a timeout, it shows a retry panel; otherwise it shows a plain
 * empty message. Retrying fetches the activities again for the current space.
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

@Composable
internal fun SpaceEmptyStateItem(
    scope: LazyItemScope,
    spaceViewModel: SpaceViewModel,
    targetIdForRequests: String,
    isMySpace: MutableState<Boolean>
) {
    with(scope) {
        // 判断是否为超时错误
        val isTimeout = isTimeoutError(spaceViewModel.activitiesRefreshError)
        
        if (isTimeout) {
            NetworkErrorState(
                modifier = Modifier.fillMaxWidth().height(300.dp),
                onRetry = remember(spaceViewModel, targetIdForRequests) {
                    {
                        spaceViewModel.fetchMyActivities(
                            if (isMySpace.value) {
                                null
                            } else {
                                targetIdForRequests
                            }
                        )
                    }
                }
            )
        } else {
            // Any case that is not a timeout falls back to the plain empty message.
            WenbanEmptyState(
                modifier = Modifier.fillMaxWidth().height(300.dp),
                text = "暂无活动",
                topPadding = 0.dp
            )
        }
    }
}
