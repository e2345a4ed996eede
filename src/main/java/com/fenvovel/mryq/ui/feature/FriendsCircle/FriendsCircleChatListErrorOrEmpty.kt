/*
 * Draws the chat list's fallback row inside a lazy list. The error message alone picks the branch:
 * timeout errors get a retryable network error panel, and any other message gets the chat
 * empty-state prompt.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState

@Composable
internal fun LazyItemScope.FriendsCircleChatListErrorOrEmpty(
    errorMessage: String,
    onNavigateToNearbyTab: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Only timeout errors offer a retry that calls onRefresh. Other errors show the empty state,
    // which navigates to the nearby tab instead.
    if (errorMessage.isTimeoutError()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp),
            contentAlignment = Alignment.Center,
        ) {
            NetworkErrorState(
                modifier = Modifier.fillMaxSize(),
                onRetry = onRefresh,
            )
        }
    } else {
        // fillParentMaxHeight stretches the empty state to the lazy list's viewport height, unlike
        // the fixed 320dp error box.
        FriendsCircleMessageEmptyState(
            type = FriendsCircleMessageEmptyType.CHAT,
            onClick = onNavigateToNearbyTab,
            modifier = Modifier
                .fillMaxWidth()
                .fillParentMaxHeight(),
        )
    }
}
