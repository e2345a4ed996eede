/*
 * Wraps a vertical staggered grid in a pull-to-refresh container and adds paging to it. A derived
 * flag watches the grid's layout and calls onLoadMore when the last visible item comes within
 * three of the end. A full-width footer item after the caller's items shows loading, retry or
 * end-of-list status. The caller owns all the state: it passes listState and the refreshing,
 * loading, error and hasMore flags, and it must update them in response to onRefresh, onLoadMore
 * and onRetryLoadMore, because this composable only reads them.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 瀑布流版刷新列表
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshableStaggeredGrid(
    columns: StaggeredGridCells,
    listState: LazyStaggeredGridState,
    contentPadding: PaddingValues,
    verticalItemSpacing: Dp = 0.dp,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    isRefreshing: Boolean,
    isEmpty: Boolean,
    isLoadingMore: Boolean = false,
    loadMoreError: String? = null,
    onRetryLoadMore: (() -> Unit)? = null,
    hasMore: Boolean = true,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    pullEnabled: Boolean = true,
    content: LazyStaggeredGridScope.() -> Unit,
) {
    // Pull state is kept across recompositions, so the pull offset and indicator animation are not
    // reset while the grid recomposes.
    val pullToState = rememberPullToRefreshState()

    // 滚动到底部时触发加载更多
    val shouldLoadMore by remember(isRefreshing, hasMore) {
        // Reading layoutInfo inside derivedStateOf recomputes the flag on every scroll frame, but
        // readers only see a change when the Boolean flips. The remember keys rebuild it when
        // isRefreshing or hasMore change.
        derivedStateOf {
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // With 20 items, footer included, an index of 17 or more counts as near the end (17 >=
            // 20 - 3). A grid with no visible items never triggers a load.
            lastVisibleItem != null &&
                lastVisibleItem.index >= listState.layoutInfo.totalItemsCount - 3 &&
                !isRefreshing && hasMore
        }
    }
    // Keyed on the Boolean value, so onLoadMore runs once each time the flag turns true. It does
    // not run again until the flag has gone false and then true.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            onLoadMore()
        }
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            if (pullEnabled) {
                // When pullEnabled is false the gesture is still accepted, but onRefresh is not
                // called.
                onRefresh()
            }
        },
        state = pullToState,
        modifier = Modifier.fillMaxSize(),
    ) {
        // 依赖的状态变化时重新构建列表内容
        val currentContent: LazyStaggeredGridScope.() -> Unit = remember(
            content,
            isRefreshing,
            isEmpty,
            isLoadingMore,
            loadMoreError,
            onRetryLoadMore,
            hasMore,
        ) {
            {
                // The caller's items come first, so the footer is always the last item and counts
                // toward totalItemsCount in the near-end check.
                content()
                // No footer is added while refreshing or when the list is empty. Those states are
                // left to the caller's own content.
                if (!isRefreshing && !isEmpty) {
                    // 加载中指示器 / 加载失败提示 / 没有更多了
                    item(
                        span = StaggeredGridItemSpan.FullLine,
                    ) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The branches are checked in priority order: loading beats error, and
                            // error beats end-of-list. If none match, the Box is empty but still
                            // takes 16dp of padding on each side.
                            when {
                                isLoadingMore -> {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            strokeWidth = 2.dp,
                                            color = Color.Gray,
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            text = "正在加载更多...",
                                            fontSize = 12.sp,
                                            color = Color.Gray,
                                        )
                                    }
                                }
                                loadMoreError != null -> {
                                    Text(
                                        text = "加载失败，点击重试",
                                        color = Color(0xFF999999),
                                        fontSize = 12.sp,
                                        modifier = if (onRetryLoadMore != null) {
                                            // Tapping hands the retry to the caller. Without a
                                            // callback, the message is shown but does nothing when
                                            // tapped.
                                            Modifier.clickable { onRetryLoadMore() }
                                        } else {
                                            Modifier
                                        },
                                    )
                                }
                                // Shown only when paging has finished, with no load running and no
                                // error pending.
                                !hasMore && !isEmpty -> {
                                    Text(
                                        text = "— 没有更多了 —",
                                        color = Color(0xFFCCCCCC),
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The grid gets the remembered lambda, so its item list is rebuilt only when content or
        // one of the footer flags changes.
        LazyVerticalStaggeredGrid(
            columns = columns,
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = contentPadding,
            verticalItemSpacing = verticalItemSpacing,
            horizontalArrangement = horizontalArrangement,
            content = currentContent,
        )
    }
}
