/*
 * Renders the activity feed inside a pull-to-refresh container, picking among feed cards, an empty
 * placeholder row, a pagination footer and an overlaid empty state from the loading flags passed
 * in. The grid and the empty-state box are siblings in one Box, so the empty state is drawn over
 * the grid only after a finished load returned nothing and no refresh is running. The footer gets
 * its flags as arguments and calls back into the view model to retry a failed page load.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.model.SquareFeedItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.LocationUnavailableEmptyState
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.feature.home.HomeViewModel

/**
 * ActivityScreen: PullToRefreshBox 内的网格内容区域。
 *
 * 负责渲染 LazyVerticalGrid、空状态、加载更多和无附近内容提示。
 */
@Composable
internal fun ActivityScreenPullToRefreshContent(
    gridState: LazyGridState,
    feedItemsEmpty: Boolean,
    isRefreshing: Boolean,
    squareFeedItems: List<SquareFeedItem>,
    onNavigate: (String) -> Unit,
    squareFeedHasLoaded: Boolean,
    feedItemCount: Int,
    loadMoreError: String?,
    isLoadingMore: Boolean,
    viewModel: HomeViewModel,
    hasMore: Boolean,
    nearbyRangeIndexState: MutableIntState,
    hasLocationAvailableState: MutableState<Boolean>,
) {
    // Stacking the grid and the empty state in one Box lets the centred empty state cover the
    // empty grid without taking the grid, and its scroll state, out of composition.
    Box(modifier = Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 10.dp, end = 10.dp, top = 10.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items — keyed by display type and ID.
            if (!feedItemsEmpty || isRefreshing) {
                // Cards stay listed during a refresh even if the list is reported empty; the key
                // joins display type and id so items of different types that share an id still get
                // distinct keys, since a lazy grid rejects duplicate keys.
                items(
                    items = squareFeedItems,
                    key = { "${it.displayType}_${it.id}" },
                ) { item ->
                    com.fenvovel.mryq.ui.feature.home.SquareFeedItemCard(item = item, onNavigate = onNavigate, modifier = Modifier)
                }
            }

            // Placeholder while the square feed has not been loaded yet
            if (feedItemsEmpty && !squareFeedHasLoaded && !isRefreshing) {
                // A full-width row with no content, emitted only before the first load has
                // finished.
                item(span = { GridItemSpan(maxLineSpan) }) {
                }
            }

            // Pagination footer
            if (!isRefreshing && (feedItemCount > 0 || loadMoreError != null)) {
                // The footer spans both columns and is hidden while refreshing; it appears once
                // there are items or a load-more error, so zero items with an error still shows
                // the retry text.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    ActivityScreenLoadMoreFooter(
                        isLoadingMore = isLoadingMore,
                        feedItemCount = feedItemCount,
                        loadMoreError = loadMoreError,
                        viewModel = viewModel,
                        hasMore = hasMore,
                    )
                }
            }
        }

        // 已加载过但无内容时的空状态
        if (!isRefreshing && feedItemsEmpty && squareFeedHasLoaded) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The location prompt comes first when a nearby range is chosen (index above 0)
                // and no location is available; a timeout refresh error comes next and offers a
                // retry; anything else gets the generic empty message.
                if (nearbyRangeIndexState.intValue > 0 && !hasLocationAvailableState.value) {
                    LocationUnavailableEmptyState(
                        message = "开启定位后可为您推荐附近兴趣内容",
                        modifier = Modifier.fillMaxSize(),
                    )
                } else if (isTimeoutError(viewModel.refreshError)) {
                    NetworkErrorState(
                        onRetry = { viewModel.retryRefresh() },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    WenbanEmptyState(Modifier.fillMaxWidth(), "兴趣圈频道暂无内容", "换个频道看看吧", 0.dp)
                }
            }
        }
    }
}

/** 网格底部：加载中 / 加载失败（点击重试）/ 没有更多了。 */
@Composable
private fun ActivityScreenLoadMoreFooter(
    isLoadingMore: Boolean,
    feedItemCount: Int,
    loadMoreError: String?,
    viewModel: HomeViewModel,
    hasMore: Boolean,
) {
    // Loading wins over an error and an error wins over the end-of-list text; for example, hasMore
    // false with zero items falls to the empty string and leaves a blank row.
    val text = when {
        isLoadingMore -> "加载中..."
        loadMoreError != null -> "加载失败，点击重试"
        !hasMore && feedItemCount > 0 -> "没有更多了"
        else -> ""
    }
    // The row is clickable only when the retry text is showing, because loading takes precedence
    // in the text and disables the click.
    Text(
        text = text,
        fontSize = 12.sp,
        color = Color(0xFF999999),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = loadMoreError != null && !isLoadingMore) { viewModel.retryLoadMore() }
            .padding(8.dp),
    )
}
