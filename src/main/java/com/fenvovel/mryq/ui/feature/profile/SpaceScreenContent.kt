/*
 * Renders a user's space as one lazy list: a profile header, an 8 dp gap, a sticky tab bar, the
 * body of whichever tab selectedTab holds, and a closing spacer. All screen state comes in as
 * MutableState holders and a SpaceViewModel passed to the constructor, so the class holds none of
 * its own, and invoke reads and writes those holders as it recomposes. A derived flag combines
 * scroll position with the view model's per-tab paging fields and, through a launched effect,
 * drives paging. A second derived flag, based on scroll position, tells the sticky bar when to
 * show its top bar. Tabs 0, 1 and 3 each choose between a spinner, an empty state, or their items
 * followed by a load-more row.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.api.user.UserApiService
import kotlinx.coroutines.CoroutineScope

/**
 * SpaceScreen 的主内容区：头部、吸顶标签栏以及当前标签页的列表。
 */
internal class SpaceScreenContent(
    private val id: String,
    private val spaceViewModel: SpaceViewModel,
    private val userName: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val fansCount: MutableState<String>,
    private val followCount: MutableState<String>,
    private val context: Context,
    private val onBack: () -> Unit,
    private val onNavigate: (String) -> Unit,
    private val scope: CoroutineScope,
    private val userApi: UserApiService,
    private val commentTargetId: MutableState<String?>,
    private val commentTargetType: MutableState<String?>,
    private val showCommentSheet: MutableState<Boolean>,
    private val isMySpace: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
    private val userGender: MutableState<String>,
    private val userBio: MutableState<String>,
    private val isFollowed: MutableState<Boolean>,
    private val isFollowActionLoading: MutableState<Boolean>,
    private val showBlacklistSheet: MutableState<Boolean>,
    private val displayId: MutableState<String>,
    private val pendingDeleteMoment: MutableState<FeedItemData?>,
    private val pendingDeleteTopic: MutableState<TopicItem?>,
) {
    /**
     * Called as a composable; paddingValues only supplies the bottom inset, while the top inset
     * for the sticky bar comes from the status bar further down.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // One list state is shared by every tab, so the list keeps its scroll offset across tab
        // switches unless something resets it.
        val listState = rememberLazyListState()
        // Routes of any type are turned into strings before navigating, and a null route does
        // nothing.
        val navigateTo: (Any?) -> Unit = { route -> if (route != null) onNavigate(route.toString()) }
        // 查看自己的空间时用 null 代替占位 id
        val targetUserId = remember(id, isMySpace.value) {
            if (isMySpace.value && id == "my_id") null else id
        }
        // Restarts whenever the tab or the viewed user changes, so the shared list state scrolls
        // back to the top instead of keeping the previous tab's offset.
        LaunchedEffect(selectedTab.value, id) {
            ScrollToTopEffect(listState)
        }
        val currentTab = selectedTab.value
        // 列表接近底部且当前标签页可以继续加载时为 true
        val `canLoadMore$delegate` = remember(listState, currentTab) {
            derivedStateOf {
                val layoutInfo = listState.layoutInfo
                val totalItemsCount = layoutInfo.totalItemsCount
                val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                // The count covers every row, including the header, spacer, sticky bar and
                // trailing rows. With 10 rows and last visible index 8, 8 >= 10 - 2 is true, but
                // at index 7 it is false. An empty list is never near the end.
                val nearEnd = totalItemsCount > 0 && lastVisibleIndex >= totalItemsCount - 2
                // Only tabs 0, 1 and 3 page; any other tab value makes every check here fall back
                // to false or null, so canLoadMore stays false.
                val hasItems = when (selectedTab.value) {
                    0 -> spaceViewModel.userFeed.isNotEmpty()
                    1 -> spaceViewModel.activities.isNotEmpty()
                    3 -> spaceViewModel.topics.isNotEmpty()
                    else -> false
                }
                val hasMore = when (selectedTab.value) {
                    0 -> spaceViewModel.feedHasMore
                    1 -> spaceViewModel.activitiesHasMore
                    3 -> spaceViewModel.topicsHasMore
                    else -> false
                }
                val isLoadingMore = when (selectedTab.value) {
                    0 -> spaceViewModel.isLoadingMoreFeed
                    1 -> spaceViewModel.isLoadingMoreActivities
                    3 -> spaceViewModel.isLoadingMoreTopics
                    else -> false
                }
                val loadMoreError: String? = when (selectedTab.value) {
                    0 -> spaceViewModel.feedLoadMoreError
                    1 -> spaceViewModel.activitiesLoadMoreError
                    3 -> spaceViewModel.topicsLoadMoreError
                    else -> null
                }
                // The feed tab treats a refresh with an empty feed as its first load, while
                // activities and topics share the single isLoadingTab flag.
                val isInitialLoading = when (selectedTab.value) {
                    0 -> spaceViewModel.isRefreshing && spaceViewModel.userFeed.isEmpty()
                    1 -> spaceViewModel.isLoadingTab && spaceViewModel.activities.isEmpty()
                    3 -> spaceViewModel.isLoadingTab && spaceViewModel.topics.isEmpty()
                    else -> false
                }
                // All six conditions must hold; while a load-more error is set, scrolling near the
                // end does not request another page.
                nearEnd && hasItems && hasMore && loadMoreError == null && !isLoadingMore && !isInitialLoading
            }
        }
        // Reading the value here makes it a key of the effect below, so the effect relaunches each
        // time the flag flips.
        val canLoadMore = `canLoadMore$delegate`.value
        // The effect gets the derived state object itself, not only this snapshot, along with the
        // tab and ownership holders.
        LaunchedEffect(canLoadMore, selectedTab.value, targetUserId) {
            SpaceTabEffect(spaceViewModel, targetUserId, `canLoadMore$delegate`, selectedTab, isMySpace)
        }
        // 吸顶标签栏在列表中的位置：在自己和他人的空间里，它前面都是头部和一个间隔
        val stickyHeaderIndex = 2
        // True once the list scrolls past the start of the sticky bar's row: first visible index 3
        // or more, or index 2 with a positive offset. At index 2 with offset 0 the bar sits
        // exactly at the top and this is still false.
        val `showTopBar$delegate` = remember(listState, stickyHeaderIndex) {
            derivedStateOf {
                listState.firstVisibleItemIndex > stickyHeaderIndex ||
                    listState.firstVisibleItemIndex == stickyHeaderIndex && listState.firstVisibleItemScrollOffset > 0
            }
        }
        // The status bar height is handed to the sticky header, while the list itself gets no top
        // padding.
        val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(bottom = paddingValues.calculateBottomPadding()),
            state = listState
        ) {
            // This is row 0 and the spacer is row 1, which puts the sticky header at index 2 to
            // match stickyHeaderIndex.
            item {
                SpaceHeaderItem(context, onBack, onNavigate, spaceViewModel, fansCount, scope, userApi, followCount, isMySpace, userName, avatarUrl, userGender, userBio, isFollowed, isFollowActionLoading, showBlacklistSheet, displayId)
            }
            item {
                Spacer(modifier = Modifier.height(8.dp))
            }
            stickyHeader {
                SpaceStickyHeader(statusBarTopPadding, `showTopBar$delegate`, selectedTab)
            }
            when (selectedTab.value) {
                0 -> {
                    // The feed tab checks emptiness first: empty and not refreshing shows the
                    // empty state, empty while refreshing shows a spinner, and anything else shows
                    // the items.
                    if (spaceViewModel.userFeed.isEmpty() && !spaceViewModel.isRefreshing) {
                        item {
                            SpaceFeedEmptyItem(spaceViewModel, id)(this)
                        }
                    } else if (spaceViewModel.userFeed.isEmpty() && spaceViewModel.isRefreshing) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    } else {
                        val feed = spaceViewModel.userFeed
                        // The key and content-type helpers take the feed list and an id extractor
                        // that casts each element to FeedItemData.
                        items(feed.size, key = SpaceMomentItemKey({ (it as FeedItemData).id.orEmpty() }, feed), contentType = SpaceMomentItemType(SpaceNullContentType, feed)) {
                            SpaceMomentItems(feed, navigateTo, spaceViewModel, context, commentTargetId, commentTargetType, showCommentSheet, isMySpace, pendingDeleteMoment)(this, it)
                        }
                        // The load-more row follows the last item and gets targetUserId, which is
                        // null when the user views their own space.
                        item {
                            UserFeedLoadMore(spaceViewModel, targetUserId)
                        }
                    }
                }
                1 -> {
                    // Activities check loading before emptiness, so the spinner appears only while
                    // the list is still empty.
                    if (spaceViewModel.isLoadingTab && spaceViewModel.activities.isEmpty()) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    } else if (spaceViewModel.activities.isEmpty()) {
                        item {
                            SpaceEmptyStateItem(this, spaceViewModel, id, isMySpace)
                        }
                    } else {
                        val activities = spaceViewModel.activities
                        // Activity rows are keyed by activity_id. This tab navigates with the raw
                        // string callback rather than navigateTo.
                        items(activities.size, key = SpaceActivityItemKey({ (it as ActivityItem).activity_id }, activities), contentType = SpaceContentTypeLookup(SpaceNullContentType, activities)) {
                            SpaceActivityItemContent(activities, onNavigate, spaceViewModel, context, commentTargetId, commentTargetType, showCommentSheet)(this, it)
                        }
                        item {
                            ActivitiesLoadMore(spaceViewModel, targetUserId, isMySpace)
                        }
                    }
                }
                3 -> {
                    if (spaceViewModel.isLoadingTab && spaceViewModel.topics.isEmpty()) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    } else if (spaceViewModel.topics.isEmpty()) {
                        item {
                            // Gets isMySpace along with the raw id, unlike the feed tab's empty
                            // item.
                            TopicsErrorOrEmpty(spaceViewModel, id, isMySpace)(this)
                        }
                    } else {
                        val topics = spaceViewModel.topics
                        // Topic rows are keyed by topic_id, and a topic picked for deletion is
                        // written into pendingDeleteTopic.
                        items(topics.size, key = SpaceTopicItemKey({ (it as TopicItem).topic_id }, topics), contentType = SpaceTopicItemType(SpaceNullContentType, topics)) {
                            SpaceTopicItems(topics, spaceViewModel, navigateTo, context, commentTargetId, commentTargetType, showCommentSheet, isMySpace, pendingDeleteTopic)(this, it)
                        }
                        item {
                            TopicsLoadMore(spaceViewModel, targetUserId, isMySpace)
                        }
                    }
                }
            }
            // This trailing spacer is added for every tab, so it also counts toward the total that
            // nearEnd compares against.
            item {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}
