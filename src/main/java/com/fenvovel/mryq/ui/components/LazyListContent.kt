/*
 * Renders a LazyColumn of caller-supplied items, followed by at most one footer item that reflects
 * paging state. The caller owns all state: the list state and the refreshing, empty, loading-more,
 * error and has-more flags are only read here, and retrying is handed to onRetryLoadMore. The
 * footer shows a spinner while loading more, a retry prompt after a load error, or an end-of-list
 * text once nothing remains.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyListContent(
    modifier: Modifier,
    listState: LazyListState,
    contentPadding: PaddingValues,
    verticalArrangement: Arrangement.Vertical,
    horizontalAlignment: Alignment.Horizontal,
    content: LazyListScope.() -> Unit,
    loadEndText: String?,
    isRefreshing: Boolean,
    isEmpty: Boolean,
    isLoadingMore: Boolean,
    loadMoreError: String?,
    hasMore: Boolean,
    onRetryLoadMore: (() -> Unit)?
) {
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment
    ) {
        content()

        // A null loadEndText falls back to the default end text, while an explicitly empty string
        // suppresses the end footer because the guard below requires it to be non-empty.
        val footerEndText = loadEndText ?: "— 没有更多了 —"
        // No footer appears during a refresh or on an empty list, and otherwise one appears only
        // if some branch below has content; e.g. hasMore=true with no load running and no error
        // adds no item.
        if (!isRefreshing && !isEmpty && (isLoadingMore || loadMoreError != null || (!hasMore && footerEndText.isNotEmpty()))) {
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Branch order sets priority: loading beats an error, and an error beats the
                    // end text, so a leftover loadMoreError stays hidden while a new load runs.
                    when {
                        isLoadingMore -> {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = Color.Gray
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("正在加载更多...", fontSize = 12.sp, color = Color.Gray)
                            }
                        }
                        loadMoreError != null -> {
                            Text(
                                "加载失败，点击重试",
                                fontSize = 12.sp,
                                color = Color(0xFF999999),
                                modifier = if (onRetryLoadMore != null) {
                                    Modifier.clickable(onClick = onRetryLoadMore)
                                } else {
                                    Modifier
                                }
                            )
                        }
                        // The outer guard already ensures this branch is reached only when hasMore
                        // is false and footerEndText is non-empty.
                        !hasMore && !isEmpty -> {
                            Text(footerEndText, fontSize = 12.sp, color = Color(0xFFCCCCCC))
                        }
                    }
                }
            }
        }
    }
}
