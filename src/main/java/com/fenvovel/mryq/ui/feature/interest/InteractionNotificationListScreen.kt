/*
 * Shows a refreshable, paginated list of received interaction notifications for one notification
 * type, with state held in InteractionNotificationListViewModel. On entering composition the
 * screen takes a pinned notification from InteractionPinnedNotificationStore and passes it, with
 * the type, to the view model's bind. The view model's loading, refresh, paging and error fields
 * then decide whether a spinner, a timeout retry panel or the cards appear. Tapping a card caches
 * a highlight, resolves a route through the content API in a coroutine, and forwards only a
 * non-blank route to onNavigate.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.feature.FriendsCircle.FriendsCircleInteractionCard
import com.fenvovel.mryq.ui.feature.FriendsCircle.InteractionPinnedNotificationStore
import com.fenvovel.mryq.ui.feature.FriendsCircle.cacheHighlightForNavigation
import com.fenvovel.mryq.ui.feature.FriendsCircle.friendsCircleAccent
import com.fenvovel.mryq.ui.feature.FriendsCircle.resolveInteractionTapRoute
import com.fenvovel.mryq.utils.DateUtils

import kotlinx.coroutines.launch

@Composable
fun InteractionNotificationListScreen(
    title: String,
    notificationType: String,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: InteractionNotificationListViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val service = remember { NetworkManager.create(ContentApiService::class.java) }
    // Wrapping the call in remember means the store is read only when the screen enters
    // composition, so later recompositions keep the same pinned value.
    val pinnedNotification = remember {
        InteractionPinnedNotificationStore.consumePinned()
    }

    // The effect is keyed on the pinned id rather than the object, so bind re-runs only when the
    // type or that id changes; a null pinned notification gives a null key.
    LaunchedEffect(notificationType, pinnedNotification?.id) {
        viewModel.bind(notificationType, pinnedNotification)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CommonNavBar(
            title = title,
            onBack = onBack,
        )

        // The spinner shows only while the first load runs with no items yet; once any items are
        // present, the list renders even if the initial load flag is still set.
        if (viewModel.isInitialLoading && viewModel.interactions.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = friendsCircleAccent,
                    strokeWidth = 2.dp,
                )
            }
            // Column is inline, so this return leaves the whole screen function and the list below
            // is never composed.
            return
        }

        RefreshableLazyColumn(
            isRefreshing = viewModel.isRefreshing,
            onRefresh = { viewModel.refresh() },
            isLoadingMore = viewModel.isLoadingMore,
            onLoadMore = { viewModel.loadMore() },
            hasMore = viewModel.hasMore,
            isEmpty = viewModel.interactions.isEmpty(),
            contentPadding = PaddingValues(bottom = 16.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            if (viewModel.interactions.isEmpty()) {
                item {
                    // Only a timeout gets a retry panel; other empty states render nothing here
                    if (isTimeoutError(viewModel.errorMessage)) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(320.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            NetworkErrorState(
                                modifier = Modifier.fillMaxSize(),
                                onRetry = { viewModel.refresh() },
                            )
                        }
                    }
                }
            } else {
                // Keys come from item ids, which must be unique within the list because lazy lists
                // reject duplicate keys. Only the card receives the copy with a formatted time,
                // while the click handler works with the original item and its raw time.
                items(viewModel.interactions, key = { it.id }) { item ->
                    FriendsCircleInteractionCard(
                        item = item.copy(
                            time = formatInteractionTime(item.time),
                        ),
                        onClick = {
                            scope.launch {
                                // The highlight is cached before the route is resolved, so it is
                                // already in place when the target screen opens.
                                item.cacheHighlightForNavigation()
                                val target = resolveInteractionTapRoute(
                                    item = item,
                                    contentApi = service,
                                    inDetailList = true,
                                )
                                // A null or blank route from the resolver ends the tap quietly,
                                // without navigating.
                                if (!target.isNullOrBlank()) {
                                    onNavigate(target)
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

// Relative time for display; falls back to the trimmed raw value when it can't be formatted
private fun formatInteractionTime(raw: String): String {
    // For example, "  " trims to an empty string, and the next line returns "" for it without
    // calling the formatter.
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return ""
    // If the formatter returns blank for an input, the trimmed raw text is shown instead of an
    // empty time.
    return DateUtils.formatRelativeTime(trimmed).ifBlank { trimmed }
}

/**
 * Fixed wrapper over the shared screen with the "like_received" type; its default callbacks do
 * nothing.
 */
@Composable
fun LikeListScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
) {
    InteractionNotificationListScreen(
        title = "\u6536\u5230\u70b9\u8d5e",
        notificationType = "like_received",
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun CommentListScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
) {
    // Same wrapper as the like list, but it passes the "comment_received" type and its own title.
    InteractionNotificationListScreen(
        title = "\u6536\u5230\u8bc4\u8bba",
        notificationType = "comment_received",
        onBack = onBack,
        onNavigate = onNavigate,
    )
}
