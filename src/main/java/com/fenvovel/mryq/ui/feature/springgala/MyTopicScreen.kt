/*
 * Lists the current user's topics in a one-column refreshable grid, with a publish button in the
 * nav bar. Paging state is held in remembered Compose state: the topic list, the last loaded page,
 * and flags for refreshing, loading more and hasMore. One local load function fetches a page for
 * the stored user id and updates that state. The first-load effect, pull-to-refresh and load-more
 * each wrap that call in their own busy flag.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.RefreshableStaggeredGrid
import kotlinx.coroutines.launch

/**
 * 我的话题：当前用户发布的话题，右上角「+」去发布话题，点击进入话题详情。
 */
@Composable
fun MyTopicScreen(
    onBackClick: () -> Unit = {},
    onDetailClick: (topicId: String) -> Unit = {},
    navigateAction: (String) -> Unit = {},
) {
    // remember keeps one API service for the life of the composition, instead of creating one on
    // every recomposition.
    val api = remember { NetworkManager.create(ContentApiService::class.java) }
    val scope = rememberCoroutineScope()
    var topics by remember { mutableStateOf<List<TopicItem>>(emptyList()) }
    // Holds the last page that loaded successfully, so load-more asks for page + 1.
    var page by remember { mutableStateOf(1) }
    var isRefreshing by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(true) }
    // Also the end-of-list threshold: a response with fewer than 10 items sets hasMore to false.
    val pageSize = 10

    // 第 1 页替换列表，之后的页追加；不足一页即没有更多。失败时保留已有内容且不再翻页。
    suspend fun load(nextPage: Int) {
        val userId = AuthStorage.getUserId().orEmpty()
        when (val result = safeApiCall { api.getMyTopics(userId, nextPage, pageSize) }) {
            is NetworkResult.Success -> {
                val list = result.data?.list.orEmpty()
                // For example, page 1 returning 10 items and then page 2 returning 4 items leaves
                // 14 topics, page = 2 and hasMore = false.
                topics = if (nextPage == 1) list else topics + list
                page = nextPage
                hasMore = list.size >= pageSize
            }
            is NetworkResult.Error -> hasMore = false
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition. isRefreshing
    // is set around the call so the grid shows its refresh state.
    LaunchedEffect(Unit) {
        isRefreshing = true
        load(1)
        isRefreshing = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CommonNavBar(
            title = "我的话题",
            onBack = onBackClick,
            rightContent = {
                IconButton(onClick = { navigateAction("publish_topic") }, content = myTopicPublishIcon)
            }
        )
        RefreshableStaggeredGrid(
            isRefreshing = isRefreshing,
            onRefresh = {
                scope.launch {
                    isRefreshing = true
                    load(1)
                    isRefreshing = false
                }
            },
            isLoadingMore = isLoadingMore,
            onLoadMore = {
                if (!isLoadingMore && hasMore) {
                    scope.launch {
                        isLoadingMore = true
                        load(page + 1)
                        isLoadingMore = false
                    }
                }
            },
            hasMore = hasMore,
            isEmpty = topics.isEmpty(),
            cells = StaggeredGridCells.Fixed(1),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(0.dp, 10.dp),
            verticalSpacing = 0.dp,
        ) {
            // While a refresh runs with no topics, neither the empty item nor any rows are
            // emitted. The empty state therefore appears only after a load finishes with nothing.
            if (topics.isEmpty() && !isRefreshing) {
                item(span = StaggeredGridItemSpan.FullLine, content = myTopicEmptyItem)
            } else {
                // The key lambda passes topic_id, and the lazy grid requires distinct keys across
                // every loaded page. Every row spans the full line.
                items(
                    topics.size,
                    key = TopicItemKeys({ it.topic_id }, topics),
                    contentType = TopicItemNoKey(topics),
                    span = TopicItemSpans({ StaggeredGridItemSpan.FullLine }, topics)
                ) { index ->
                    with(TopicItemContent(topics, { onDetailClick(it.topic_id) }, onDetailClick)) { Content(index) }
                }
            }
        }
    }
}
