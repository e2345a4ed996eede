/*
 * Wraps a lazy staggered grid and a lazy column in Material 3 pull-to-refresh, adding a scroll
 * reset after each refresh and automatic paging. Each composable reads its scroll state's layout
 * info and calls onLoadMore once the last visible item comes near the end, unless loading, empty,
 * errored or out of pages. When isRefreshing drops from true to false, the grid returns to the
 * top, and the column goes to the top or optionally to its last item. The caller owns all paging
 * flags and must flip them as loads start and finish, because the footers and the paging checks
 * read only those flags.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * Grid variant: the grid state is created here, so callers cannot read or move its scroll
 * position. Its footers are stacked inside the PullToRefreshBox over the grid rather than added as
 * grid items.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshableStaggeredGrid(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    hasMore: Boolean,
    loadMoreError: String? = null,
    onRetry: (() -> Unit)? = null,
    isEmpty: Boolean = false,
    cells: StaggeredGridCells = StaggeredGridCells.Fixed(2),
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(0.dp),
    verticalSpacing: Dp = 0.dp,
    content: LazyStaggeredGridScope.() -> Unit,
) {
    val listState = rememberLazyStaggeredGridState()
    // Holds the previous isRefreshing so the effect below can spot the true-to-false edge. Because
    // it starts equal to the first value, a grid that first appears idle does not jump.
    var wasRefreshing by remember { mutableStateOf(isRefreshing) }

    // Restarts on each change of isRefreshing. Only the end of a refresh scrolls to item 0: true
    // then false scrolls, while false then true only records the new value.
    LaunchedEffect(isRefreshing) {
        if (wasRefreshing && !isRefreshing) {
            listState.scrollToItem(0)
        }
        wasRefreshing = isRefreshing
    }

    // The keys rebuild the derived state whenever a flag changes, since the lambda captures those
    // flags by value. derivedStateOf recomputes on every layout change but notifies readers only
    // when the Boolean flips.
    val shouldLoadMore = remember(listState, isLoadingMore, hasMore, loadMoreError, isEmpty) {
        derivedStateOf {
            try {
                val layoutInfo = listState.layoutInfo
                val totalItemsCount = layoutInfo.totalItemsCount
                // Example: with 20 items the check passes once index 17 is visible (17 >= 20 - 3)
                // and fails at index 16.
                val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1

                !isLoadingMore && !isEmpty && loadMoreError == null && hasMore &&
                        totalItemsCount > 0 &&
                        lastVisibleItemIndex >= (totalItemsCount - LOAD_MORE_PREFETCH_ITEMS)
            } catch (_: Exception) {
                // Any exception while reading layout info counts as no need to load.
                false
            }
        }
    }

    // Keyed on the derived value, so onLoadMore fires once per false-to-true flip, not on every
    // scroll frame near the end. Clearing isLoadingMore rebuilds the state, and a fresh true fires
    // again.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            onLoadMore()
        }
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        LazyVerticalStaggeredGrid(
            columns = cells,
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalItemSpacing = verticalSpacing,
            horizontalArrangement = horizontalArrangement,
            content = content,
        )

        // The dimmed spinner overlay covers the grid only while it has content. An empty grid that
        // is refreshing shows only the pull indicator.
        if (isRefreshing && !isEmpty) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        // Footers are full-size boxes aligned to the bottom, so they float over the last rows
        // instead of scrolling with the items. Each condition is checked on its own, so more than
        // one footer can be drawn at once.
        if (isLoadingMore) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                ListLoadingFooter()
            }
        }

        // Needs both a non-empty message and a retry callback to show. A message without onRetry
        // shows nothing, yet any non-null loadMoreError still stops automatic paging.
        if (!loadMoreError.isNullOrEmpty() && onRetry != null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                ListErrorFooter(message = loadMoreError, onRetry = onRetry)
            }
        }

        if (hasMore) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                ListEndHint()
            }
        }
    }
}

/**
 * Column variant: takes a caller-owned LazyListState, renders footers as real list items, and can
 * drop pull-to-refresh or swap in a full-screen loader.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshableLazyColumn(
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit,
    isLoadingMore: Boolean = false,
    onLoadMore: () -> Unit = {},
    hasMore: Boolean = false,
    loadMoreError: String? = null,
    onRetry: (() -> Unit)? = null,
    emptyMessage: String? = null,
    isEmpty: Boolean = false,
    listState: LazyListState = rememberLazyListState(),
    scrollToEndAfterRefresh: Boolean = false,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    pullToRefreshEnabled: Boolean = true,
    // Shown as the footer once every page is loaded (hasMore false) and the list is not empty.
    noMoreText: String? = null,
    // Other callers' names for the parameters above; each defaults to the one it stands for.
    refreshing: Boolean = isRefreshing,
    loadingMore: Boolean = isLoadingMore,
    canLoadMore: Boolean = hasMore,
    emptyIsEmpty: Boolean = isEmpty,
    empty: Boolean = emptyIsEmpty,
    showEmptyState: Boolean = empty,
    enableRefresh: Boolean = pullToRefreshEnabled,
    // While both are set, a full-screen loading indicator replaces the list.
    showFullLoading: Boolean = false,
    isFullLoading: Boolean = false,
    content: LazyListScope.() -> Unit,
) {
    // Each alias defaults to its original name, so either name works, but passing both uses the
    // alias. isEmpty resolves through emptyIsEmpty, then empty, then showEmptyState. The shadowing
    // locals keep the rest of the body on the original names.
    val isRefreshing = refreshing
    val isLoadingMore = loadingMore
    val hasMore = canLoadMore
    val isEmpty = showEmptyState
    val pullToRefreshEnabled = enableRefresh
    // This returns before wasRefreshing and the effects are set up, so they start fresh once
    // loading ends. listState is a parameter, so it is created before this check and keeps its
    // position.
    if (showFullLoading && isFullLoading) {
        LoadingScreen(modifier = modifier)
        return
    }
    var wasRefreshing by remember { mutableStateOf(isRefreshing) }
    LaunchedEffect(isRefreshing) {
        if (wasRefreshing && !isRefreshing) {
            // Example: with scrollToEndAfterRefresh and 30 items, the list scrolls to index 29.
            // With zero items it stays put, and without the flag it goes back to item 0.
            val tail = listState.layoutInfo.totalItemsCount
            if (scrollToEndAfterRefresh && tail > 0) {
                listState.scrollToItem(tail - 1)
            } else if (!scrollToEndAfterRefresh) {
                listState.scrollToItem(0)
            }
        }
        wasRefreshing = isRefreshing
    }

    // Keyed on every captured flag, since snapshotFlow reads them as plain values.
    // distinctUntilChanged plus filter turn repeated layout updates into one onLoadMore call per
    // false-to-true transition.
    LaunchedEffect(listState, isLoadingMore, hasMore, isEmpty, loadMoreError) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val totalItemsCount = layoutInfo.totalItemsCount
            // Defaults to 0 when nothing is visible. Example: with 10 items a load starts once
            // index 7 shows, and with three or fewer items the threshold is at most 0, so it
            // passes whenever the other flags allow.
            val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0

            !isLoadingMore && !isEmpty && loadMoreError == null && hasMore &&
                    totalItemsCount > 0 &&
                    lastVisibleItemIndex >= (totalItemsCount - LOAD_MORE_PREFETCH_ITEMS)
        }
            .distinctUntilChanged()
            .filter { it }
            .collect { onLoadMore() }
    }

    val listModifier = Modifier.fillMaxSize()
    // Held as a lambda so the same list can sit inside either PullToRefreshBox or a plain Box
    // below.
    val lazyList: @Composable () -> Unit = {
        LazyColumn(
            modifier = listModifier,
            state = listState,
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement,
            horizontalAlignment = horizontalAlignment,
            content = {
                if (isEmpty && !emptyMessage.isNullOrEmpty() && !isRefreshing) {
                    // Fills the viewport via fillParentMaxSize, is hidden during a refresh, and
                    // comes before content(), so any items the caller still emits appear below it.
                    item(key = "list_empty") {
                        Box(
                            modifier = Modifier
                                .fillParentMaxSize()
                                .padding(24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = emptyMessage,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                content()

                when {
                    // Exactly one footer is chosen, in this priority: loading, then error (needs a
                    // message and onRetry), then the more-pages hint, then the end text. Fixed
                    // keys keep these items apart from the caller's items.
                    isLoadingMore -> item(key = "loading_more") { ListLoadingFooter() }
                    !loadMoreError.isNullOrEmpty() && onRetry != null -> item(key = "load_more_error") {
                        ListErrorFooter(
                            message = loadMoreError,
                            onRetry = onRetry,
                        )
                    }
                    hasMore -> item(key = "load_more_hint") { ListEndHint() }
                    // The end text shows only when nothing is loading, no error footer applies, no
                    // pages remain and the list is not empty.
                    !isEmpty && !noMoreText.isNullOrEmpty() -> item(key = "no_more") {
                        Box(
                            modifier = Modifier
                                .fillParentMaxWidth()
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = noMoreText,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            },
        )
    }

    // With pull-to-refresh off, onRefresh is never called here. isRefreshing then only drives the
    // scroll reset and hides the empty message.
    if (pullToRefreshEnabled) {
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = modifier.fillMaxSize(),
        ) {
            lazyList()
        }
    } else {
        Box(modifier = modifier.fillMaxSize()) {
            lazyList()
        }
    }
}

/**
 * Paging starts once the last visible index reaches totalItemsCount minus this value, that is,
 * when the third-from-last item comes into view.
 */
private const val LOAD_MORE_PREFETCH_ITEMS = 3
