/*
 * Drives a full-screen vertical video pager in three modes: a tabbed channel feed loaded through
 * VideoFeedViewModel, a single item built from route arguments, and the user's own spring gala
 * works. The composable owns all shared state. This covers per-id like, collect and comment
 * counts, program details, tags, followed users and every comment sheet field. It hands the same
 * holders to each pager page and to the comment sheet, so a change made on one surface shows on
 * the others. Effects reload the feed when the tab changes, jump to the requested work, reload
 * comments when the sheet opens and load more items near the end.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.components.ShareBottomSheet
import com.fenvovel.mryq.ui.components.rememberCommentRepliesState
import com.fenvovel.mryq.ui.feature.springgala.shareVideoTypeOne
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.ui.navigation.routes.HomeRoutes
import kotlinx.coroutines.launch

/** 视频页顶部频道；下标即路由的 feedTab（[CommonRoutes.SPRING_GALA_FEED_TAB] 为春晚时间轴）。 */
private val VideoFeedTabs = listOf("关注", "附近", "春晚")

/**
 * 短视频页：竖向翻页播放。
 * - 不带 videoUrl：频道列表（关注 / 附近 / 春晚时间轴），从 [initialFeedTab] 开始，翻到末尾自动加载下一页。
 * - 带 videoUrl：只播这一条；videoTitle 为内容类型（路由的 type），videoAuthor 为内容 id（路由的 id），
 *   有 [VideoNavigationSeedStore] 里的首屏数据时先用它渲染。
 * - feedMode 为 [CommonRoutes.MY_SPRING_GALA_WORKS_FEED]：播放「我的春晚作品」列表，从 videoAuthor 对应的作品开始，不显示频道。
 * 春晚节目（sf_program）用春晚样式的右侧操作与底部信息，其余内容走通用点赞 / 收藏。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Video(
    onNavigateBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    videoUrl: String? = null,
    videoTitle: String? = null,
    videoAuthor: String? = null,
    openComments: Boolean = false,
    highlightedCommentId: String? = null,
    initialFeedTab: Int = 0,
    returnTabLabel: String = "",
    feedViewModel: VideoFeedViewModel = viewModel(),
    feedMode: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The API service and the social repository are each created once through remember, so
    // recompositions reuse them.
    val api = remember { NetworkManager.create(ContentApiService::class.java) }
    val socialRepository = remember { SocialRemoteRepository() }
    val initialUrl = videoUrl?.trim().orEmpty()
    val isMyWorksFeed = feedMode == CommonRoutes.MY_SPRING_GALA_WORKS_FEED
    // A URL alone does not mean single mode: in the my-works feed the URL is ignored and the list
    // comes from the view model instead.
    val isSingle = initialUrl.isNotBlank() && !isMyWorksFeed
    // Keyed by URL and id, so the item is rebuilt only when either changes. With an id, seed data
    // from VideoNavigationSeedStore is used when present and its type is replaced by videoTitle;
    // otherwise a bare item is built from the URL. With no id the item gets the id single, which
    // the comment effect below refuses to load.
    val singleVideoItem = remember(initialUrl, videoAuthor) {
        val id = videoAuthor?.trim()?.takeIf { it.isNotBlank() }
        mutableStateOf<ProgramItem?>(
            if (!isSingle) null
            else id?.let { VideoNavigationSeedStore.consume(it) }?.toProgramItem(initialUrl)?.copy(type = videoTitle)
                ?: ProgramItem(id = id ?: "single", video_url = initialUrl, type = videoTitle)
        )
    }
    // Saved across configuration changes and clamped to a valid tab, so an initial value of 5
    // opens the third tab and -1 opens the first.
    var selectedTab by rememberSaveable { mutableStateOf(initialFeedTab.coerceIn(0, VideoFeedTabs.lastIndex)) }

    // 频道切换时重新拉取对应的列表；单条播放不拉列表
    LaunchedEffect(isSingle, selectedTab) {
        if (isSingle) return@LaunchedEffect
        // In my-works mode the selected tab is ignored; any tab index other than 0 or 1 takes the
        // plain refresh path.
        when {
            isMyWorksFeed -> feedViewModel.refreshMySpringGalaPrograms()
            selectedTab == 0 -> feedViewModel.refreshFollowing()
            selectedTab == 1 -> feedViewModel.refreshNearbyMoments(null)
            else -> feedViewModel.refresh()
        }
    }

    val pagerList = if (isSingle) listOfNotNull(singleVideoItem.value) else feedViewModel.items
    // The page count is a lambda, so the pager follows pagerList as the feed grows without
    // recreating its state.
    val pagerState = rememberPagerState { pagerList.size }
    val activeContentType = remember(isSingle, videoTitle) {
        // In single mode, videoTitle wins, then the item's own type, then sf_program. A spring
        // festival or my-works feed source always gives sf_program. Otherwise the current page's
        // type is used, or topic when it is blank, so a following-feed item with no type resolves
        // to topic.
        derivedStateOf {
            val list = if (isSingle) listOfNotNull(singleVideoItem.value) else feedViewModel.items
            val current = list.getOrNull(pagerState.currentPage)?.type?.trim()?.takeIf { it.isNotBlank() }
            when {
                isSingle -> videoTitle?.trim()?.takeIf { it.isNotBlank() } ?: current ?: "sf_program"
                feedViewModel.feedSource == VideoFeedViewModel.FeedSource.SPRING_FESTIVAL ||
                    feedViewModel.feedSource == VideoFeedViewModel.FeedSource.MY_SPRING_GALA -> "sf_program"
                else -> current ?: "topic"
            }
        }
    }
    // Recomputed from the resolved type and used by each page to choose between spring gala
    // actions and the general like and collect actions.
    val showSpringGalaVideoStyle = remember { derivedStateOf { activeContentType.value.usesSpringFestivalInteractions() } }
    // These maps are keyed by item id and live at screen level, so a like or count changed on one
    // page still shows after paging away and back.
    val likedById = remember { mutableStateMapOf<String, Boolean>() }
    val likeCountById = remember { mutableStateMapOf<String, Int>() }
    val collectedById = remember { mutableStateMapOf<String, Boolean>() }
    val collectCountById = remember { mutableStateMapOf<String, Int>() }
    val commentCountById = remember { mutableStateMapOf<String, Int>() }
    val programDetailById = remember { mutableStateMapOf<String, ProgramItem>() }
    val programDetailLoadedIds = remember { mutableStateSetOf<String>() }
    val tagsById = remember { mutableStateMapOf<String, List<String>>() }
    val followingUserIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Opening with comments sets the target to the route id up front, so the comment effect below
    // loads right away.
    val commentTargetId = remember { mutableStateOf(if (openComments) videoAuthor?.trim() else null) }
    val showCommentSheet = remember { mutableStateOf(openComments) }
    val showShareSheet = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }
    val isSendingComment = remember { mutableStateOf(false) }
    val comments = remember { mutableStateOf<List<CommentItem>>(emptyList()) }
    val isLoadingComments = remember { mutableStateOf(false) }
    val isLoadingMoreComments = remember { mutableStateOf(false) }
    val commentHasMore = remember { mutableStateOf(false) }
    val commentTotal = remember { mutableStateOf<Int?>(null) }
    val commentPage = remember { mutableStateOf(0) }
    val likedCommentIds = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val commentLikeCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val busyCommentIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val replyToCommentId = remember { mutableStateOf<String?>(null) }
    val replyToCommentName = remember { mutableStateOf<String?>(null) }
    val commentRepliesState = rememberCommentRepliesState()
    // Read on every recomposition; it becomes an empty string when no user id is stored.
    val currentUserId = AuthStorage.getUserId()?.normalizeUserId().orEmpty()

    // 我的作品：列表到达后翻到路由指定的那一条（只在首次找到时跳转）
    var startPageApplied by remember { mutableStateOf(false) }
    // The flag makes the jump happen only once. If the start item is not in the list yet, the flag
    // stays false and the effect retries when the list size changes, for example after loadMore
    // adds the page that holds it.
    LaunchedEffect(isMyWorksFeed, pagerList.size) {
        val startId = videoAuthor?.trim().orEmpty()
        if (!isMyWorksFeed || startPageApplied || startId.isBlank()) return@LaunchedEffect
        val index = pagerList.indexOfFirst { it.id == startId }
        if (index >= 0) {
            startPageApplied = true
            pagerState.scrollToPage(index)
        }
    }

    // 评论弹层打开（或换了评论对象）时从第一页重新加载
    LaunchedEffect(showCommentSheet.value, commentTargetId.value) {
        val targetId = commentTargetId.value?.trim().orEmpty()
        // The id single is the fallback given to a single item with no route id, so such an item
        // never triggers a comment request.
        if (!showCommentSheet.value || targetId.isBlank() || targetId == "single") return@LaunchedEffect
        // Old comments, the total and the reply target are cleared before loading, so switching
        // target never shows the previous item's thread while page 1 loads.
        comments.value = emptyList()
        commentTotal.value = null
        replyToCommentId.value = null
        replyToCommentName.value = null
        isLoadingComments.value = true
        // LoadCommentsPage returns a function that is invoked at once here with page 1, and the
        // loading flag is lowered only after that call returns.
        LoadCommentsPage(
            1, commentCountById, targetId, context, activeContentType, api, comments, commentHasMore,
            commentPage, commentTotal, likedCommentIds, commentLikeCounts, isLoadingMoreComments
        )()
        isLoadingComments.value = false
    }

    // 翻到倒数第二条时加载下一页
    LaunchedEffect(pagerState.currentPage, pagerList.size) {
        // With 10 items, pages 8 and 9 trigger loadMore. The effect is keyed on both the page and
        // the list size, so it fires again after a load grows the list while the user stays near
        // the end.
        if (!isSingle && pagerList.isNotEmpty() && pagerState.currentPage >= pagerList.size - 2) {
            feedViewModel.loadMore()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // With no items, the label shows loading while the view model is refreshing and an empty
        // message otherwise.
        if (pagerList.isEmpty()) {
            Text(
                text = if (feedViewModel.isRefreshing) "加载中..." else "暂无视频",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                VideoScreenPagerContent(
                    page = page,
                    pagerList = pagerList,
                    isFeedPagingEnabled = !isSingle,
                    effectiveActivitySeeded = false,
                    activeContentType = activeContentType,
                    singleVideoItem = singleVideoItem,
                    initialUrl = initialUrl,
                    api = api,
                    isMySpringGalaWorksFeed = feedViewModel.feedSource == VideoFeedViewModel.FeedSource.MY_SPRING_GALA,
                    pagerState = pagerState,
                    likedById = likedById,
                    likeCountById = likeCountById,
                    scope = scope,
                    showSpringGalaVideoStyle = showSpringGalaVideoStyle,
                    programDetailById = programDetailById,
                    programDetailLoadedIds = programDetailLoadedIds,
                    collectedById = collectedById,
                    collectCountById = collectCountById,
                    commentCountById = commentCountById,
                    viewModel = feedViewModel,
                    currentUserId = currentUserId,
                    hideCreatorFollowBadge = false,
                    context = context,
                    commentTargetId = commentTargetId,
                    showCommentSheet = showCommentSheet,
                    onNavigate = onNavigate,
                    socialRepository = socialRepository,
                    tagsById = tagsById,
                    followingUserIds = followingUserIds,
                    showShareSheet = showShareSheet
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onNavigateBack, content = backIcon)
            // Tabs and search appear only in the channel feed; single and my-works modes keep just
            // the back button.
            if (!isSingle && !isMyWorksFeed) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally)
                ) {
                    // Tapping a tab only changes selectedTab; the feed reload happens in the
                    // effect keyed on it above.
                    VideoFeedTabs.forEachIndexed { index, label ->
                        Text(
                            text = label,
                            color = if (index == selectedTab) Color.White else Color.White.copy(alpha = 0.6f),
                            fontSize = if (index == selectedTab) 17.sp else 15.sp,
                            fontWeight = if (index == selectedTab) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.clickable { selectedTab = index }
                        )
                    }
                }
                IconButton(onClick = { onNavigate(HomeRoutes.SEARCH) }, content = searchIcon)
            }
        }
        // The comment sheet is composed only while its flag is set. It shares every comment holder
        // with the pager pages, which receive the same flag and target.
        if (showCommentSheet.value) {
            VideoSurfaceContent(
                showCommentSheet = showCommentSheet,
                isSendingComment = isSendingComment,
                commentText = commentText,
                scope = scope,
                api = api,
                context = context,
                commentTargetId = commentTargetId,
                activeContentType = activeContentType,
                commentRepliesState = commentRepliesState,
                highlightCommentId = highlightedCommentId,
                commentTotal = commentTotal,
                comments = comments,
                isLoadingComments = isLoadingComments,
                isLoadingMoreComments = isLoadingMoreComments,
                commentHasMore = commentHasMore,
                likedCommentIds = likedCommentIds,
                commentLikeCounts = commentLikeCounts,
                busyCommentIds = busyCommentIds,
                replyToCommentName = replyToCommentName,
                showShareSheet = showShareSheet,
                replyToCommentId = replyToCommentId,
                commentPage = commentPage,
                commentCountById = commentCountById,
            )
        }
        // The share sheet stays composed and is shown or hidden by its flag. Both actions look up
        // the item on the current page at tap time, do nothing if there is none, and share from
        // the screen's coroutine scope.
        ShareBottomSheet(
            visible = showShareSheet.value,
            onDismiss = { showShareSheet.value = false },
            onShareToWechatFriend = { pagerList.getOrNull(pagerState.currentPage)?.let { scope.launch { shareVideoFromScreen(context, it.id, it) } } },
            onShareToWechatMoments = { pagerList.getOrNull(pagerState.currentPage)?.let { scope.launch { shareVideoTypeOne(context, it) } } },
        )
    }
}
