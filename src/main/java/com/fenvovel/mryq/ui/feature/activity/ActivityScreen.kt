/*
 * Builds the interest-circle tab. A horizontal row shows the user's channels from
 * ChannelViewModel. Below it, one pull-to-refresh box holds either the community gala page or the
 * square feed grid for the chosen channel. Feed data and paging live in HomeViewModel. This
 * composable chooses the channel, calls refreshSquareFeed when the channel or nearby range
 * changes, and calls loadMoreSquareContent when the grid nears its end. Location availability is
 * rechecked on every resume, and a floating button over everything opens the publish dialog.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fenvovel.mryq.ui.components.isLocationAvailable
import com.fenvovel.mryq.ui.feature.FriendsCircle.NearbyDistanceFilter
import com.fenvovel.mryq.ui.feature.home.HomeViewModel
import com.fenvovel.mryq.ui.feature.springgala.CommunitySpringGalaTabScreen

/**
 * 兴趣圈：顶部频道栏（我的频道），下方为所选频道的广场内容网格，下拉刷新、滑到底加载更多；
 * 社区春晚频道显示春晚页，下拉刷新换一个 refreshKey。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityScreen(
    onNavigate: (String) -> Unit,
    onShowPublishDialog: () -> Unit,
    homeViewModel: HomeViewModel,
    channelViewModel: ChannelViewModel,
) {
    // Only the id is saved, so the choice survives recreation. Null means no explicit pick yet.
    var selectedChannelId by rememberSaveable { mutableStateOf<String?>(null) }
    val channels = channelViewModel.myChannels
    // Falls back to the first channel when nothing is picked or the picked id is no longer in
    // myChannels. With no channels it is null, and no feed is requested.
    val selectedChannel = channels.firstOrNull { it.id == selectedChannelId } ?: channels.firstOrNull()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Index into NearbyDistanceFilter.entries, starting at the first entry. It is passed down as a
    // state object, so a change made by the content below reruns the feed effect.
    val nearbyRangeIndexState = rememberSaveable { mutableIntStateOf(0) }
    // Read once on first composition and refreshed on each ON_RESUME, so turning location on
    // elsewhere shows up when the user returns.
    val hasLocationAvailableState = remember { mutableStateOf(context.isLocationAvailable()) }
    // Incremented by pull-to-refresh on the gala channel. The gala page receives the new value as
    // its refreshKey.
    var galaRefreshKey by remember { mutableIntStateOf(0) }
    // Starts at the first visible item and offset stored in homeViewModel, so the grid reopens
    // where it was.
    val gridState = rememberLazyGridState(homeViewModel.squareGridFirstVisibleItemIndex, homeViewModel.squareGridFirstVisibleItemScrollOffset)

    // Keyed on both, so a new view model or grid state gets its own dispose result from
    // SquareGridScrollSaver.
    DisposableEffect(homeViewModel, gridState) { SquareGridScrollSaver(homeViewModel, gridState) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasLocationAvailableState.value = context.isLocationAvailable()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is added above and handed to LifecycleObserverRemover, whose result becomes
        // this effect's dispose action.
        LifecycleObserverRemover(lifecycleOwner, observer)
    }
    // Reruns when the channel or the range index changes. The gala channel has no square feed, so
    // it is skipped.
    LaunchedEffect(selectedChannel, nearbyRangeIndexState.intValue) {
        if (selectedChannel != null && !selectedChannel.isCommunityGala()) {
            // The radius comes from the filter entry at the saved index; e.g. index 0 uses the
            // first entry's radiusKm.
            homeViewModel.refreshSquareFeed(selectedChannel.feedTypeValue(), NearbyDistanceFilter.entries[nearbyRangeIndexState.intValue].radiusKm)
        }
    }
    val reachedEnd by remember {
        derivedStateOf {
            // With nothing visible, the index defaults to 0.
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // True when the last visible item is within two of the end: with 20 items, a last
            // index of 18 or 19 counts. An empty grid gives 0 >= -2, which is why the effect below
            // also requires items.
            last >= gridState.layoutInfo.totalItemsCount - 2
        }
    }
    // Also keyed on the item count. If a page arrives while the user is still at the bottom, the
    // effect runs again and asks for the next page.
    LaunchedEffect(reachedEnd, homeViewModel.squareFeedItems.size) {
        if (reachedEnd && homeViewModel.squareFeedItems.isNotEmpty()) homeViewModel.loadMoreSquareContent()
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF7F7F7))) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().background(Color.White),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Keys rows by channel id. Selection compares channel objects, so the fallback
                // channel is highlighted even while selectedChannelId is null.
                items(channels, key = { it.id }) { channel ->
                    val selected = channel == selectedChannel
                    Text(
                        text = channel.displayName(),
                        fontSize = if (selected) 17.sp else 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) Color(0xFF1A1A1A) else Color(0xFF666666),
                        modifier = Modifier.clickable { selectedChannelId = channel.id },
                    )
                }
            }
            PullToRefreshBox(
                isRefreshing = homeViewModel.isRefreshing,
                onRefresh = { if (selectedChannel?.isCommunityGala() == true) galaRefreshKey++ else homeViewModel.refreshSquareContent() },
                modifier = Modifier.fillMaxSize(),
            ) {
                if (selectedChannel?.isCommunityGala() == true) {
                    CommunitySpringGalaTabScreen(refreshKey = galaRefreshKey, onNavigate = onNavigate)
                } else {
                    // Read once, so the emptiness flag, count and list passed below all come from
                    // the same snapshot.
                    val items = homeViewModel.squareFeedItems
                    ActivityScreenPullToRefreshContent(
                        gridState = gridState,
                        feedItemsEmpty = items.isEmpty(),
                        isRefreshing = homeViewModel.isRefreshing,
                        squareFeedItems = items,
                        onNavigate = onNavigate,
                        squareFeedHasLoaded = homeViewModel.squareFeedHasLoaded,
                        feedItemCount = items.size,
                        loadMoreError = homeViewModel.loadMoreError,
                        isLoadingMore = homeViewModel.isLoadingMore,
                        viewModel = homeViewModel,
                        hasMore = homeViewModel.squareHasMore,
                        nearbyRangeIndexState = nearbyRangeIndexState,
                        hasLocationAvailableState = hasLocationAvailableState,
                    )
                }
            }
        }
        // Drawn after the column, so it sits above both the gala page and the grid.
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
