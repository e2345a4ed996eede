package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.resolveLocationLabel
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.feature.home.HomeViewModel
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes

/**
 * 兴趣圈：顶部频道栏（我的频道），下方为所选频道的活动列表，下拉刷新、滑到底加载更多。
 * 未选频道时按热门排序。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityScreen(
    onNavigate: (String) -> Unit,
    onShowPublishDialog: () -> Unit,
    homeViewModel: HomeViewModel,
    channelViewModel: ChannelViewModel,
) {
    var selectedChannelId by rememberSaveable { mutableStateOf<String?>(null) }
    val channels = channelViewModel.myChannels
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) {
        // The ViewModel outlives this screen on the back stack; only an empty feed is loaded again.
        if (homeViewModel.activities.isEmpty()) homeViewModel.refresh(sort = "hot")
    }

    val reachedEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 2
        }
    }
    LaunchedEffect(reachedEnd) {
        if (reachedEnd && homeViewModel.activities.isNotEmpty() && homeViewModel.hasMore && !homeViewModel.isLoadingMore) {
            homeViewModel.loadMore()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF7F7F7))) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().background(Color.White),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(channels, key = { it.id }) { channel ->
                    val selected = channel.id == selectedChannelId || (selectedChannelId == null && channel == channels.firstOrNull())
                    Text(
                        text = channel.displayName(),
                        fontSize = if (selected) 17.sp else 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) Color(0xFF1A1A1A) else Color(0xFF666666),
                        modifier = Modifier.clickable {
                            selectedChannelId = channel.id
                            homeViewModel.refresh(channelId = channel.id, channelCode = channel.code)
                        },
                    )
                }
            }
            PullToRefreshBox(
                isRefreshing = homeViewModel.isRefreshing,
                onRefresh = {
                    val channel = channels.firstOrNull { it.id == selectedChannelId }
                    if (channel != null) homeViewModel.refresh(channelId = channel.id, channelCode = channel.code)
                    else homeViewModel.refresh(sort = "hot")
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                val activities = homeViewModel.activities
                when {
                    activities.isEmpty() && !homeViewModel.isRefreshing && isTimeoutError(homeViewModel.refreshError) ->
                        NetworkErrorState(onRetry = { homeViewModel.retryRefresh() }, modifier = Modifier.fillMaxSize())
                    activities.isEmpty() && !homeViewModel.isRefreshing ->
                        WenbanEmptyState(modifier = Modifier.fillMaxSize(), message = "暂无活动", subMessage = "换个频道看看吧")
                    else -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(activities, key = { it.activity_id }) { activity ->
                            ActivityFeedCard(activity) { onNavigate(InterestRoutes.activityDetail(activity.activity_id)) }
                        }
                        item {
                            val footer = when {
                                homeViewModel.isLoadingMore -> "加载中..."
                                homeViewModel.loadMoreError != null -> "加载失败，点击重试"
                                !homeViewModel.hasMore -> "没有更多了"
                                else -> ""
                            }
                            Text(
                                text = footer,
                                fontSize = 12.sp,
                                color = Color(0xFF999999),
                                modifier = Modifier.fillMaxWidth().padding(8.dp)
                                    .clickable(enabled = homeViewModel.loadMoreError != null) { homeViewModel.retryLoadMore() },
                            )
                        }
                    }
                }
            }
        }
        FloatingActionButton(
            onClick = onShowPublishDialog,
            containerColor = Color(0xFFFD6D03),
            contentColor = Color.White,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
        ) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = "发布")
        }
    }
}

@Composable
private fun ActivityFeedCard(activity: ActivityItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White).clickable(onClick = onClick).padding(10.dp),
    ) {
        AsyncImage(
            model = activity.cover,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(110.dp, 82.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF0F0F0)),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = activity.title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = Color(0xFF1A1A1A), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(text = formatActivityDetailTimeRange(activity.start_time, activity.end_time), fontSize = 12.sp, color = Color(0xFF666666))
            Text(text = activity.resolveLocationLabel(), fontSize = 12.sp, color = Color(0xFF999999), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row {
                Text(text = if (activity.fee > 0) "¥%.2f".format(activity.fee) else "免费", fontSize = 13.sp, color = Color(0xFFFD6D03))
                Spacer(modifier = Modifier.weight(1f))
                Text(text = "${activity.participant_count ?: activity.current_participants}人已报名", fontSize = 12.sp, color = Color(0xFF999999))
            }
        }
    }
}
