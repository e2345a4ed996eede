/*
 * Draws the interaction list's fallback row inside a lazy list, choosing from the error message
 * between a retryable network error and an empty-state prompt. It mirrors the chat variant, except
 * that its empty state navigates to the fixed "publish_dynamic" route.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState

@Composable
internal fun LazyItemScope.FriendsCircleInteractionListErrorOrEmpty(
    errorMessage: String,
    onNavigate: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    // Timeout messages show a fixed 320dp box whose retry calls onRefresh. Every other message
    // falls through to the empty state.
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
        // Remembered per onNavigate, so recompositions reuse one click lambda until the callback
        // changes.
        val onInteractionEmptyPublish = remember(onNavigate) { { onNavigate("publish_dynamic") } }
        FriendsCircleMessageEmptyState(
            type = FriendsCircleMessageEmptyType.INTERACTION,
            onClick = onInteractionEmptyPublish,
            modifier = Modifier
                .fillMaxWidth()
                .fillParentMaxHeight(),
        )
    }
}
