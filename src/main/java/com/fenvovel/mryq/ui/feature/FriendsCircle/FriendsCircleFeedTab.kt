/*
 * Renders the friends-circle feed as a refreshable list backed by FriendViewModel, gated on
 * whether location is available, and hosts a comment sheet for whichever feed item the user opens.
 * Feed data, paging flags and follow/like state live in the view model, while all comment-sheet
 * state is local remembered state inside FriendsCircleFeedTab. A card's comment action sets the
 * target and opens the sheet, a LaunchedEffect loads page one, onLoadMore appends later pages, and
 * onSend inserts an optimistic comment that is then confirmed or rolled back. Closing the sheet
 * pushes the comment total back into the feed through the view model.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.model.CommentCreateRequest
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommentSheetDialog
import com.fenvovel.mryq.ui.components.ContentCommentSheet
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.components.authorUserIdOrNull
import com.fenvovel.mryq.ui.components.buildOptimisticComment
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.ui.components.contentIdOrNull
import com.fenvovel.mryq.ui.components.feedInteractionContentType
import com.fenvovel.mryq.ui.components.isPersistedCommentId
import com.fenvovel.mryq.ui.components.normalizeFeedAuthor
import com.fenvovel.mryq.ui.components.rememberCommentRepliesState
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.ui.feature.interest.model.FriendViewModel
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * Target id/type, seed total, draft text, reply target and sheet visibility use rememberSaveable
 * and survive recreation, while the loaded pages, like maps and loading flags use plain remember;
 * after recreation the sheet effect restarts with the saved target and refetches page one.
 */
@Composable
fun FriendsCircleFeedTab(
    onNavigate: (String) -> Unit,
    hasLocationAvailable: Boolean,
    onEnableLocation: () -> Unit,
    feedRefreshRequested: Boolean = false,
    onFeedRefreshHandled: () -> Unit = {},
    viewModel: FriendViewModel = viewModel()
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered so the service is created once for this composition instead of on every
    // recomposition.
    val contentApiService = remember { NetworkManager.create(ContentApiService::class.java) }
    var showCommentSheet by rememberSaveable { mutableStateOf(false) }
    var commentTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    var commentTargetType by rememberSaveable { mutableStateOf<String?>(null) }
    var isLoadingComments by remember { mutableStateOf(false) }
    var isLoadingMoreComments by remember { mutableStateOf(false) }
    // Starts true so the first load-more is allowed; the sheet effect resets it for every new
    // target.
    var commentHasMore by remember { mutableStateOf(true) }
    var commentPage by remember { mutableStateOf(1) }
    // Null until a comment is sent from this sheet; until then the shown total falls back to
    // commentSeedTotal, which comes from the feed item's comment_count.
    var commentTotal by remember { mutableStateOf<Int?>(null) }
    // Bumped on each fresh page-one load; load-more captures the value before its request and
    // drops its result if the number has changed meanwhile.
    var commentLoadGeneration by remember { mutableStateOf(0) }
    var commentSeedTotal by rememberSaveable { mutableStateOf(0) }
    var comments by remember { mutableStateOf<List<CommentItem>>(emptyList()) }
    // Per-comment overrides keyed by comment id, filled from loaded pages and from like toggles;
    // busyCommentIds holds ids with a like request in flight so repeated taps are ignored.
    var likedCommentIds by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    var commentLikeCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var busyCommentIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var commentText by rememberSaveable { mutableStateOf("") }
    var replyToCommentId by rememberSaveable { mutableStateOf<String?>(null) }
    var replyToCommentName by rememberSaveable { mutableStateOf<String?>(null) }
    var isSendingComment by remember { mutableStateOf(false) }
    val commentRepliesState = rememberCommentRepliesState()
    val imagePreviewState = rememberFeedImagePreviewState()
    val feeds = viewModel.userFeeds
    val listState = rememberLazyListState()

    // Keyed on location availability: losing it clears location-dependent data, gaining it
    // refreshes only when the list is empty and no refresh error is recorded, so a failed refresh
    // is not retried by this effect.
    LaunchedEffect(hasLocationAvailable) {
        if (!hasLocationAvailable) {
            viewModel.clearLocationDependentData()
        } else if (feeds.isEmpty() && viewModel.feedsRefreshError == null) {
            viewModel.refreshUserFeeds()
        }
    }

    // Acts as a one-shot request: the effect restarts only when the flag changes, so the caller
    // must reset it through onFeedRefreshHandled before another request can fire.
    LaunchedEffect(feedRefreshRequested) {
        if (!feedRefreshRequested) return@LaunchedEffect
        listState.scrollToItem(0)
        viewModel.refreshUserFeeds()
        onFeedRefreshHandled()
    }

    // Restarts whenever the sheet opens or its target changes, which cancels any load still
    // running for the previous target. The loaded pages are reset here and the draft and reply
    // target when a post is opened, so nothing carries over from another post.
    LaunchedEffect(showCommentSheet, commentTargetId, commentTargetType) {
        if (!showCommentSheet) return@LaunchedEffect
        // Blank or missing id or type means nothing is fetched for the open sheet.
        val postId = commentTargetId?.trim().orEmpty()
        val postType = commentTargetType?.trim().orEmpty()
        if (postId.isBlank() || postType.isBlank()) return@LaunchedEffect
        isLoadingComments = true
        // Incrementing here invalidates any load-more still running for the previous target, and
        // clearing isLoadingMoreComments lets the new target page immediately.
        commentLoadGeneration++
        isLoadingMoreComments = false
        commentHasMore = true
        commentPage = 1
        comments = emptyList()
        likedCommentIds = emptyMap()
        commentLikeCounts = emptyMap()
        busyCommentIds = emptySet()
        isSendingComment = false
        // Clears expanded reply threads so replies from another post are not shown.
        commentRepliesState.clear()
        // Only "topic" goes to the topic endpoint; "course", "sf_program" and any other type use
        // the course endpoint with the type passed through as contentType, always page 1 with 20
        // items.
        val result = when (postType) {
            "course", "sf_program" -> safeApiCall {
                contentApiService.getCourseComments(
                    contentType = postType,
                    targetId = postId,
                    page = 1,
                    pageSize = 20
                )
            }
            "topic" -> safeApiCall {
                contentApiService.getTopicComments(
                    topicId = postId,
                    page = 1,
                    pageSize = 20
                )
            }
            else -> safeApiCall {
                contentApiService.getCourseComments(
                    contentType = postType,
                    targetId = postId,
                    page = 1,
                    pageSize = 20
                )
            }
        }
        when (result) {
            is NetworkResult.Success -> {
                val list = result.data?.list.orEmpty()
                comments = list
                // A full page suggests more may follow: 20 items gives true, 13 items gives false.
                commentHasMore = list.size >= 20
                // The pair holds the liked map first and the like counts second; both replace the
                // maps cleared above.
                val liked = list.collectCommentLikeState()
                likedCommentIds = liked.first
                commentLikeCounts = liked.second
            }
            is NetworkResult.Error -> {
                // On failure the list stays empty and the toast uses the exception message or a
                // fixed fallback.
                CustomToast.failure(context, result.exception.message ?: "获取评论失败")
            }
        }
        // Cleared after either outcome; if a target change cancels this run, the restarted run
        // sets it true again anyway.
        isLoadingComments = false
    }

    // Pushes the comment total of the open sheet back into the feed list.
    val syncCommentCountToFeed: () -> Unit = {
        val feedId = commentTargetId?.trim().orEmpty()
        val commentCount = commentTotal ?: commentSeedTotal
        if (feedId.isNotBlank() && commentCount >= 0) {
            // Example: seed 5 and two successful sends make commentTotal 7, which is what reaches
            // the view model; with no sends the seed 5 is synced unchanged.
            viewModel.syncFeedCommentCount(feedId, commentCount)
        }
    }

    // Refresh and load-more only act with location available, and without it the list reports no
    // more items and counts as empty.
    RefreshableLazyColumn(
        isRefreshing = viewModel.isFeedsRefreshing,
        onRefresh = { if (hasLocationAvailable) viewModel.refreshUserFeeds() },
        isLoadingMore = viewModel.isLoadingMoreFeeds,
        onLoadMore = { if (hasLocationAvailable) viewModel.loadMoreUserFeeds() },
        hasMore = hasLocationAvailable && viewModel.feedsHasMore,
        isEmpty = !hasLocationAvailable || feeds.isEmpty(),
        listState = listState,
        modifier = Modifier
            .fillMaxSize()
            .background(friendsCircleBackground),
        contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp),
    ) {
        // Three states: a location prompt, an empty state once refreshing has finished, or the
        // feed items.
        if (!hasLocationAvailable) {
            item {
                FriendsCircleLocationPrompt(onEnableLocation = onEnableLocation)
            }
        } else if (feeds.isEmpty() && !viewModel.isFeedsRefreshing) {
            item {
                FriendsCircleEmptyState(model = viewModel)
            }
        } else {
            // Items use a non-blank id as key, falling back to the item's hash, and the feed type
            // as content type. Opening comments seeds the total from the card, resets commentTotal
            // to null and clears the draft and reply target; because the sheet effect is keyed on
            // visibility and target, reopening the same post after a dismiss also reloads page
            // one.
            items(
                items = feeds,
                key = { item -> item.id?.takeIf { it.isNotBlank() } ?: item.hashCode().toString() },
                contentType = { item -> item.type ?: "feed" }
            ) { item ->
                FriendsCircleFeedListItem(
                    data = item,
                    state = imagePreviewState,
                    model = viewModel,
                    onNavigate = onNavigate,
                    onOpenComments = { targetId, targetType, total ->
                        commentTargetId = targetId
                        commentTargetType = targetType
                        commentSeedTotal = total ?: 0
                        commentTotal = null
                        commentText = ""
                        replyToCommentId = null
                        replyToCommentName = null
                        showCommentSheet = true
                    }
                )
            }
        }
    }

    // Drawn after the list so it sits above it; each card opens previews through the shared
    // imagePreviewState.
    FeedImagePreviewOverlay(state = imagePreviewState)

    if (showCommentSheet) {
        // Both dismiss paths do the same: they are ignored while a send is in flight, then sync
        // the count and clear the reply target; the draft is cleared only when a post is opened
        // again.
        CommentSheetDialog(
            onDismiss = {
                if (isSendingComment) return@CommentSheetDialog
                syncCommentCountToFeed()
                showCommentSheet = false
                replyToCommentId = null
                replyToCommentName = null
            },
            visible = !isSendingComment
        ) {
            // Shows commentTotal once a send has succeeded, otherwise the seed count from the feed
            // card.
            ContentCommentSheet(
                total = commentTotal ?: commentSeedTotal,
                comments = comments,
                isLoading = isLoadingComments,
                isLoadingMore = isLoadingMoreComments,
                hasMore = commentHasMore,
                likedCommentIds = likedCommentIds,
                commentLikeCounts = commentLikeCounts,
                busyCommentIds = busyCommentIds,
                commentText = commentText,
                isSending = isSendingComment,
                onCommentTextChange = { commentText = it },
                onDismiss = {
                    if (isSendingComment) return@ContentCommentSheet
                    syncCommentCountToFeed()
                    showCommentSheet = false
                    replyToCommentId = null
                    replyToCommentName = null
                },
                onToggleLike = { commentId, isLiked, likes ->
                    if (commentId in busyCommentIds) return@ContentCommentSheet
                    if (!isPersistedCommentId(commentId)) {
                        // Refuses likes on ids isPersistedCommentId rejects; the entry inserted by
                        // onSend keeps the id from buildOptimisticComment unless the server
                        // returns a comment_id.
                        CustomToast.failure(context, "评论同步中，请稍后再试")
                        return@ContentCommentSheet
                    }
                    val nextLiked = !isLiked
                    likedCommentIds = likedCommentIds + (commentId to nextLiked)
                    commentLikeCounts = commentLikeCounts + (commentId to (likes + if (isLiked) -1 else 1).coerceAtLeast(0))
                    busyCommentIds = busyCommentIds + commentId
                    coroutineScope.launch {
                        // The like is applied before the request: with likes 4 and not liked, the
                        // sheet shows liked with 5. A response overrides both values and missing
                        // fields keep the optimistic ones, while an error restores the original
                        // liked state and count. coerceAtLeast(0) keeps an unlike at 0 from going
                        // negative.
                        val result = safeApiCall { contentApiService.commentLike(commentId) }
                        when (result) {
                            is NetworkResult.Success -> {
                                val response = result.data
                                likedCommentIds = likedCommentIds + (commentId to (response?.liked ?: nextLiked))
                                commentLikeCounts = commentLikeCounts + (commentId to (response?.like_count ?: (likes + if (isLiked) -1 else 1).coerceAtLeast(0)))
                            }
                            is NetworkResult.Error -> {
                                likedCommentIds = likedCommentIds + (commentId to isLiked)
                                commentLikeCounts = commentLikeCounts + (commentId to likes)
                                CustomToast.failure(context, result.exception.message ?: "操作失败")
                            }
                        }
                        // Released after either outcome so the comment can be toggled again.
                        busyCommentIds = busyCommentIds - commentId
                    }
                },
                onLoadMore = {
                    val postId = commentTargetId?.trim().orEmpty()
                    val postType = commentTargetType?.trim().orEmpty()
                    if (isLoadingMoreComments || !commentHasMore || postId.isBlank() || postType.isBlank()) return@ContentCommentSheet
                    val generation = commentLoadGeneration
                    // Set before launching, so a second trigger in the same frame already sees it.
                    isLoadingMoreComments = true
                    coroutineScope.launch {
                        // Read inside the coroutine from the current page, so it is one past the
                        // last page that was appended.
                        val nextPage = commentPage + 1
                        val result = when (postType) {
                            "course", "sf_program" -> safeApiCall {
                                contentApiService.getCourseComments(
                                    contentType = postType,
                                    targetId = postId,
                                    page = nextPage,
                                    pageSize = 20
                                )
                            }
                            "topic" -> safeApiCall {
                                contentApiService.getTopicComments(
                                    topicId = postId,
                                    page = nextPage,
                                    pageSize = 20
                                )
                            }
                            else -> safeApiCall {
                                contentApiService.getCourseComments(
                                    contentType = postType,
                                    targetId = postId,
                                    page = nextPage,
                                    pageSize = 20
                                )
                            }
                        }
                        // If the sheet was retargeted or reopened during the request, the result
                        // is dropped and the loading flag is left alone, since the new page-one
                        // load already reset it.
                        if (generation != commentLoadGeneration) return@launch
                        when (result) {
                            is NetworkResult.Success -> {
                                val list = result.data?.list.orEmpty()
                                comments = comments + list
                                commentPage = nextPage
                                // Unlike page one, paging stops only on an empty page: a page of 7
                                // still allows one more request, which comes back empty.
                                commentHasMore = list.isNotEmpty()
                                val liked = list.collectCommentLikeState()
                                // Merged into the existing maps, so values from the new page win
                                // on matching ids.
                                likedCommentIds = likedCommentIds + liked.first
                                commentLikeCounts = commentLikeCounts + liked.second
                            }
                            is NetworkResult.Error -> {
                                // The page number is not advanced, so the next trigger retries the
                                // same page.
                                CustomToast.failure(context, result.exception.message ?: "加载评论失败")
                            }
                        }
                        isLoadingMoreComments = false
                    }
                },
                onSend = {
                    val postId = commentTargetId?.trim().orEmpty()
                    val postType = commentTargetType?.trim().orEmpty()
                    val text = commentText.trim()
                    if (postId.isBlank() || postType.isBlank() || text.isBlank() || isSendingComment) return@ContentCommentSheet
                    coroutineScope.launch {
                        // Reply target and the three collections are captured first so a failed
                        // send can restore exactly this state.
                        isSendingComment = true
                        val replyId = replyToCommentId
                        val replyName = replyToCommentName
                        val isReply = !replyId.isNullOrBlank()
                        val originalComments = comments
                        val originalLikedCommentIds = likedCommentIds
                        val originalCommentLikeCounts = commentLikeCounts
                        // The optimistic comment goes to the top so it appears at once, and the
                        // draft and reply target are cleared while the request runs.
                        comments = buildList {
                            add(
                                buildOptimisticComment(
                                    text = text,
                                    isReply = isReply,
                                    replyToCommentId = replyId,
                                    replyToCommentName = replyName
                                )
                            )
                            addAll(originalComments)
                        }
                        commentText = ""
                        replyToCommentId = null
                        replyToCommentName = null
                        // isReply follows the captured reply id: a null or blank id sends is_reply
                        // false with that id as given.
                        val result = safeApiCall {
                            contentApiService.commentContent(
                                contentType = postType,
                                targetId = postId,
                                request = CommentCreateRequest(
                                    content = text,
                                    is_reply = isReply,
                                    reply_to_comment_id = replyId
                                )
                            )
                        }
                        when (result) {
                            is NetworkResult.Success -> {
                                val resp = result.data
                                // With a returned id, the entry is rebuilt on top of the snapshot
                                // with the server id and created_at so it becomes likeable;
                                // without one the optimistic entry stays as is.
                                val createdId = resp.comment_id
                                if (!createdId.isNullOrBlank()) {
                                    comments = buildList {
                                        add(
                                            buildOptimisticComment(
                                                text = text,
                                                isReply = isReply,
                                                replyToCommentId = replyId,
                                                replyToCommentName = replyName
                                            ).copy(
                                                comment_id = createdId,
                                                created_at = resp.created_at
                                            )
                                        )
                                        addAll(originalComments)
                                    }
                                }
                                // Counts up from the shown total: seed 3 becomes 4, and a second
                                // send makes 5.
                                commentTotal = (commentTotal ?: commentSeedTotal) + 1
                                isSendingComment = false
                                CustomToast.success(context, "评论成功")
                            }
                            is NetworkResult.Error -> {
                                // Restores the list, like maps, draft text and reply target
                                // captured before sending, so the user can retry unchanged.
                                isSendingComment = false
                                comments = originalComments
                                likedCommentIds = originalLikedCommentIds
                                commentLikeCounts = originalCommentLikeCounts
                                commentText = text
                                replyToCommentId = replyId
                                replyToCommentName = replyName
                                CustomToast.failure(context, result.exception.message ?: "评论失败")
                            }
                        }
                    }
                },
                replyToCommentName = replyToCommentName,
                onReply = { commentId, username ->
                    replyToCommentId = commentId
                    replyToCommentName = username
                },
                onCancelReply = {
                    replyToCommentId = null
                    replyToCommentName = null
                },
                repliesState = commentRepliesState
            )
        }
    }
}

/**
 * Binds one feed item to its card, deriving follow state from the view model and routing like,
 * comment and follow actions to it, with toasts reporting the callback results.
 */
@Composable
internal fun FriendsCircleFeedListItem(
    data: FeedItemData,
    state: FeedImagePreviewState,
    model: FriendViewModel,
    onNavigate: (String) -> Unit,
    onOpenComments: (String?, String?, Int?) -> Unit
) {
    val context = LocalContext.current
    val targetUserId = data.authorUserIdOrNull().orEmpty()
    val user = data.normalizeFeedAuthor().user
    // The view model's follow state takes the feed author's is_following as fallback; a user id in
    // busyFollowUserIds marks a follow request in flight.
    val isFollowing = model.isFollowingUser(targetUserId, user?.is_following == true)
    val isFollowBusy = targetUserId in model.busyFollowUserIds

    FriendsCircleFeedCard(
        data = data,
        isFollowing = isFollowing,
        isFollowBusy = isFollowBusy,
        onNavigate = onNavigate,
        onLike = {
            model.toggleFeedLike(data, data.is_liked == true) { success, message ->
                if (!success) {
                    // The current is_liked is passed so the view model knows which way to toggle;
                    // only failures show a toast. When the comment action runs, an item without a
                    // content id opens nothing, otherwise its interaction type and comment_count
                    // seed the sheet.
                    CustomToast.failure(context, message ?: "操作失败")
                }
            }
        },
        onComment = {
            data.contentIdOrNull()?.let { id ->
                onOpenComments(id, data.feedInteractionContentType(), data.comment_count)
            }
        },
        onToggleFollow = {
            if (targetUserId.isBlank()) {
                // A blank author id stops here without calling the view model.
                CustomToast.failure(context, "用户信息缺失")
            } else {
                model.toggleFollowUser(targetUserId, isFollowing) { success, message ->
                    if (success) {
                        // A success toast appears only when the view model supplies a message.
                        message?.let { CustomToast.success(context, it) }
                    } else {
                        CustomToast.failure(context, message ?: "操作失败")
                    }
                }
            }
        },
        state = state
    )
}
