/*
 * Shows one topic's title and description above a paged list of its posts. Data and loading flags
 * come from TopicDetailViewModel as state flows collected here, and the screen only triggers
 * loads. It requests the detail and first page when topicId changes, a refresh on pull, and the
 * next page on load-more. The header item appears once the detail is non-null. Below it comes
 * either one empty or error message, or one full-width row per post.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.RefreshableStaggeredGrid

/**
 * 话题详情：顶部为话题标题与简介，下面是该话题下的帖子，点击进入帖子详情（topic_post）。
 */
@Composable
fun TopicDetailScreen(
    topicId: String,
    onBackClick: () -> Unit = {},
    navigateAction: (String) -> Unit = {},
) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so the loaded lists
    // outlive recompositions.
    val viewModel: TopicDetailViewModel = viewModel()
    val topicDetail by viewModel.topicDetail.collectAsState()
    val topicContents by viewModel.topicContents.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    // The error text is read only inside the empty-list message, so it is not shown while posts
    // are present.
    val error by viewModel.error.collectAsState()

    // 详情与帖子列表在话题 id 变化时重新加载；空 id 不发请求。
    LaunchedEffect(topicId) {
        // Both loads start from the same effect. When topicId changes, the effect restarts with
        // the new key.
        if (topicId.isNotBlank()) {
            viewModel.getTopicDetail(topicId)
            viewModel.getTopicContents(topicId, isRefresh = true)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CommonNavBar(
            "话题详情",
            onBackClick
        )
        // isLoading doubles as the refresh indicator, so the initial load also shows the
        // pull-to-refresh state.
        RefreshableStaggeredGrid(
            isRefreshing = isLoading,
            onRefresh = { viewModel.getTopicContents(topicId, isRefresh = true) },
            isLoadingMore = isLoadingMore,
            onLoadMore = { viewModel.getTopicContents(topicId) },
            hasMore = hasMore,
            isEmpty = topicContents.isEmpty(),
            cells = StaggeredGridCells.Fixed(1),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(0.dp, 10.dp),
            verticalSpacing = 0.dp,
        ) {
            // The header does not depend on the post list, so it can appear above the empty
            // message when the detail loaded but no posts did.
            topicDetail?.let { detail ->
                item(span = StaggeredGridItemSpan.FullLine) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text(text = "#${detail.title}", color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        if (detail.content.isNotBlank()) {
                            Text(
                                text = detail.content,
                                color = Color(0xFF666666),
                                fontSize = 14.sp,
                                modifier = Modifier.padding(top = 6.dp)
                            )
                        }
                    }
                }
            }
            // While loading with no posts, nothing is shown below the header. Once loading ends, a
            // set error replaces the default 暂无内容.
            if (topicContents.isEmpty() && !isLoading) {
                item(span = StaggeredGridItemSpan.FullLine) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(error ?: "暂无内容", color = Color(0xff444444), fontSize = 14.sp)
                    }
                }
            } else {
                // No key is given, so rows are identified by position. Each post spans the full
                // line of the single column.
                items(
                    topicContents.size,
                    contentType = ItemContentTypeLambda(topicContents),
                    span = ItemSpanLambda({ StaggeredGridItemSpan.FullLine }, topicContents)
                ) { index ->
                    ItemContentLambda(topicContents, topicId, navigateAction, viewModel)(this, index)
                }
            }
        }
    }
}

/** 话题详情中的一条帖子：卡片与话题广场相同，点击进入帖子详情。 */
@Composable
internal fun TopicContentCard(
    item: TopicItem,
    onClick: () -> Unit,
    viewModel: TopicDetailViewModel,
) {
    // Reuses the topic square card. Tag taps do nothing here.
    TopicItemCard(item = item, onClick = { onClick() }, onTagClick = {})
}
