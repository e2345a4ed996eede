/*
 * Renders one full-height placeholder row that shows either a retry view or an empty message,
 * chosen by whether isTimeoutError accepts listError. Retry reloads the nearby tab with the
 * content filter and radius given at construction.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.feature.interest.model.FriendViewModel

/**
 * 列表出错或为空时的占位。
 */
internal class FriendsCircleNearbyErrorOrEmptyItem(
    private val listError: String?,
    private val viewModel: FriendViewModel,
    private val contentType: NearbyContentFilter,
    private val radiusKm: Int?,
    private val emptyTitle: String,
    private val emptyDescription: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // fillParentMaxHeight needs the LazyItemScope receiver, hence with(item); it makes the box
        // as tall as the list viewport, so the content is centered there.
        Box(
            modifier = with(item) { Modifier.fillParentMaxHeight() }
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            if (isTimeoutError(listError)) {
                NetworkErrorState(
                    modifier = Modifier.fillMaxSize(),
                    onRetry = { viewModel.loadNearbyTab(contentType, radiusKm) },
                )
            } else {
                // Any listError that isTimeoutError rejects also lands here, so non-timeout errors
                // show the empty title and description.
                FriendsCircleNearbyEmptyState(
                    title = emptyTitle,
                    message = emptyDescription,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
