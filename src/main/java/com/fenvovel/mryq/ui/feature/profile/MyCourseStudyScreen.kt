/*
 * Shows a full-screen study page for one course, playing the selected chapter's video (or a cover
 * image) behind a chapter strip, course info and a column of like, collect, comment and share
 * buttons. Course detail and the like and collect actions go through CourseDetailViewModel.
 * Comment loading, paging, comment likes and sending go straight to ContentApiService and are kept
 * in local Compose state keyed by courseId. refreshComments resets that state and loads page 1.
 * Load-more appends later pages, and a generation counter drops any page that finishes after a
 * refresh has started.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.model.CourseChapterItem
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommentSheetDialog
import com.fenvovel.mryq.ui.components.ContentCommentSheetContent
import com.fenvovel.mryq.ui.components.ShareBottomSheet
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.ui.components.rememberCommentRepliesState
import com.fenvovel.mryq.ui.feature.interest.CourseDetailViewModel
import com.fenvovel.mryq.ui.feature.video.VideoPlayer
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.resolveChapterPlayableVideoUrl
import kotlinx.coroutines.launch

/**
 * progress is a study percentage mapped onto the chapter list to pick the starting chapter;
 * onPublishComment receives a route built by Routes.publishComment rather than comment text.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MyCourseStudyScreen(
    courseId: String,
    progress: Int = 0,
    onBack: () -> Unit = {},
    onPublishComment: (String) -> Unit = {},
    viewModel: CourseDetailViewModel = viewModel()
) {
    val context = LocalContext.current
    val course = viewModel.course
    val loading = viewModel.isLoading
    val error = viewModel.error
    val chapters = course?.chapters.orEmpty()
    // Unlock rule for the whole course: purchased, or a price of zero or less. A null price counts
    // as 0.0, so a course without a price is treated as free.
    val isPurchasedOrFree = (course?.is_purchased == true) || ((course?.price ?: 0.0) <= 0.0)
    val scope = rememberCoroutineScope()
    // Remembered so that recomposition reuses one service instance instead of creating a new one
    // each time.
    val service = remember { NetworkManager.create(ContentApiService::class.java) }
    // Content type sent with every comment list and publish call on this screen.
    val commentContentType = "course"
    // Keyed by courseId, so the flag survives configuration changes but starts over when a
    // different course is shown.
    var hasUserSelectedChapter by rememberSaveable(courseId) { mutableStateOf(false) }
    var selectedChapterIndex by rememberSaveable(courseId) { mutableStateOf(0) }
    var isLiked by remember { mutableStateOf(false) }
    var isCollected by remember { mutableStateOf(false) }
    var showShareSheet by remember { mutableStateOf(false) }
    var showCommentSheet by rememberSaveable(courseId) { mutableStateOf(false) }
    var commentInput by rememberSaveable(courseId) { mutableStateOf("") }
    // From here on, plain remember(courseId) state is lost on recreation and reset on a course
    // change; the sheet's LaunchedEffect reloads it when the sheet is shown.
    var isSendingComment by remember(courseId) { mutableStateOf(false) }
    var comments by remember(courseId) { mutableStateOf<List<CommentItem>>(emptyList()) }
    var commentTotal by remember(courseId) { mutableStateOf<Int?>(null) }
    var isLoadingComments by remember(courseId) { mutableStateOf(false) }
    var isLoadingMoreComments by remember(courseId) { mutableStateOf(false) }
    var commentPage by rememberSaveable(courseId) { mutableStateOf(1) }
    var commentHasMore by remember(courseId) { mutableStateOf(true) }
    // Bumped by every refresh. A load-more request captures it and discards its result if the
    // value has changed by the time the response arrives.
    var commentLoadGeneration by remember(courseId) { mutableStateOf(0) }
    // Both maps are keyed by comment id and start from the server's state for each loaded page,
    // then are patched locally when a like toggle succeeds.
    var likedCommentIds by remember(courseId) { mutableStateOf(emptyMap<String, Boolean>()) }
    var commentLikeCounts by remember(courseId) { mutableStateOf(emptyMap<String, Int>()) }
    // Ids with a like or unlike request in flight; a second tap on the same comment is ignored
    // until it finishes.
    var busyCommentIds by remember(courseId) { mutableStateOf(emptySet<String>()) }
    var replyToCommentId by remember(courseId) { mutableStateOf<String?>(null) }
    var replyToCommentName by remember(courseId) { mutableStateOf<String?>(null) }
    val commentRepliesState = rememberCommentRepliesState()

    // Does nothing for a blank courseId. The generation is bumped before the coroutine starts, so
    // any load-more already running sees the change and drops its page. All paging, like and reply
    // state is then cleared and page 1 is fetched with a page size of 20.
    fun refreshComments() {
        if (courseId.isBlank()) return
        commentLoadGeneration++
        scope.launch {
            isLoadingComments = true; isLoadingMoreComments = false; commentHasMore = true; commentPage = 1; commentTotal = null
            comments = emptyList(); likedCommentIds = emptyMap(); commentLikeCounts = emptyMap(); busyCommentIds = emptySet()
            replyToCommentId = null; replyToCommentName = null; commentRepliesState.clear()
            when (val result = safeApiCall { service.getComments(commentContentType, courseId, 1, 20) }) {
                is NetworkResult.Success -> {
                    val data = result.data
                    val list = data?.list.orEmpty()
                    commentTotal = data?.total
                    comments = list
                    // A full page implies there may be more: 20 items gives true and 19 gives
                    // false. A total of exactly 20 costs one extra fetch that comes back empty.
                    commentHasMore = list.size >= 20
                    // Liked flags and like counts for this page come from collectCommentLikeState
                    // and replace the cleared maps.
                    val (liked, counts) = collectCommentLikeState(list)
                    likedCommentIds = liked
                    commentLikeCounts = counts
                }
                is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "加载评论失败")
            }
            // Cleared after both success and error, so the sheet never stays stuck on its loading
            // state.
            isLoadingComments = false
        }
    }

    // Runs each time the flag turns true, so every opening of the sheet reloads from page 1. It
    // also reloads after recreation, because the flag is saveable.
    LaunchedEffect(showCommentSheet) {
        if (showCommentSheet) refreshComments()
    }

    // Restarts whenever courseId changes; a blank id fetches nothing and the screen stays on its
    // loading view.
    LaunchedEffect(courseId) {
        if (courseId.isNotBlank()) viewModel.fetchCourseDetail(courseId)
    }

    // Seeds the like and collect buttons from the server once the course arrives. Local toggles
    // then win until the view model publishes a different course object.
    LaunchedEffect(course) {
        if (course != null) {
            isLiked = course.is_liked
            isCollected = course.is_favorited
        }
    }

    // Pick the chapter matching the study progress unless the user already chose one.
    LaunchedEffect(chapters, progress, hasUserSelectedChapter) {
        if (chapters.isEmpty()) return@LaunchedEffect
        val n = chapters.size
        // Maps the percentage onto an index. With 5 chapters, 50 gives 2.5, truncated to 2 (the
        // third chapter); 99 gives 4.95, truncated to 4; any value of 100 or more goes straight to
        // the last index 4; negative values clamp to 0.
        val base = if (progress >= 100) n - 1 else ((progress.coerceIn(0, 100) / 100f) * n).toInt().coerceIn(0, n - 1)
        // Once the user has tapped a chapter, progress no longer moves the selection. The index is
        // only clamped into range in case the chapter list shrinks.
        selectedChapterIndex = if (hasUserSelectedChapter) selectedChapterIndex.coerceIn(0, n - 1) else base
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // With no course yet, only a back button and a status are shown. The status is a spinner
        // while loading, the error text when there is one, and otherwise a spinner again.
        if (course == null) {
            Row(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(painter = painterResource(R.drawable.back_left), contentDescription = null, modifier = Modifier.size(24.dp).clickable { onBack() }, tint = Color.White)
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                when {
                    loading -> CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                    !error.isNullOrBlank() -> Text(text = error, color = Color.White, fontSize = 14.sp)
                    else -> CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                }
            }
        } else {
            // getOrNull tolerates an index left out of range for a frame before the selection
            // effect clamps it.
            val activeChapter = chapters.getOrNull(selectedChapterIndex)
            val activePlayUrl = resolveChapterPlayableVideoUrl(activeChapter)
            // Cover fallback order: the chapter cover, then the course cover_image, then
            // course.cover, each trimmed and skipped when blank.
            val url = (activeChapter?.cover_image?.trim().takeIf { !it.isNullOrBlank() }
                ?: course.cover_image?.trim().takeIf { !it.isNullOrBlank() }
                ?: course.cover.trim())

            // Background priority: the chapter's playable video, then the cover image, then a
            // bundled drawable.
            if (!activePlayUrl.isNullOrBlank()) {
                // The player key is the trimmed chapter_id, or "chapter_<index>" when that is
                // blank. A new key recreates the player when the chapter changes.
                ImmersiveVideoPlayer(url = activePlayUrl, id = activeChapter?.chapter_id?.trim().takeIf { !it.isNullOrBlank() } ?: "chapter_${selectedChapterIndex}")
            } else if (!url.isNullOrBlank()) {
                AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Image(painter = painterResource(R.drawable.add), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Dark scrim at the top and bottom so the white text and icons stay readable over
            // bright video frames.
            Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(colors = listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.75f)))))
            Row(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(painter = painterResource(R.drawable.back_left), contentDescription = null, modifier = Modifier.size(24.dp).clickable { onBack() }, tint = Color.White)
                Spacer(Modifier.width(10.dp))
                if (chapters.isNotEmpty()) {
                    LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        itemsIndexed(chapters) { idx, item ->
                            val unlocked = isPurchasedOrFree || item.is_free
                            // Tapping a locked chapter only shows a failure toast; the selection
                            // and playback stay as they were.
                            TopChapterCard(index = idx, item = item, selected = idx == selectedChapterIndex, unlocked = unlocked, onClick = {
                                if (unlocked) {
                                    selectedChapterIndex = idx
                                    // Setting this stops the progress-based effect from overriding
                                    // the user's choice.
                                    hasUserSelectedChapter = true
                                } else CustomToast.failure(context, "该章节暂未解锁，请先购买")
                            })
                        }
                    }
                } else {
                    Text(text = course.title, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // progressIndex is the selected chapter index, used for the lesson number, not the
            // progress percentage. Like and collect choose their action from the current flag and
            // flip the flag only when the view model reports success.
            CourseStudyBottomContent(course = course, progress = progress, progressIndex = selectedChapterIndex, chapterTitle = chapters.getOrNull(selectedChapterIndex)?.title, count = chapters.size, isLiked = isLiked, isCollected = isCollected, onLike = {
                val action = if (isLiked) "unlike" else "like"
                viewModel.likeContent(action, courseId) { ok, msg ->
                    if (ok) isLiked = action == "like"
                    if (ok) CustomToast.success(context, if (action == "like") "点赞成功" else "取消点赞成功")
                    else CustomToast.failure(context, msg ?: "操作失败")
                }
            }, onCollect = {
                val action = if (isCollected) "uncollect" else "collect"
                viewModel.collectContent(action, courseId) { ok, msg ->
                    if (ok) isCollected = action == "collect"
                    if (ok) CustomToast.success(context, if (action == "collect") "收藏成功" else "取消收藏成功")
                    else CustomToast.failure(context, msg ?: "操作失败")
                }
            }, onComment = { showCommentSheet = true }, onWriteComment = { onPublishComment(Routes.publishComment(courseId, "course")) }, onShare = { showShareSheet = true })
        }
        // The sheet is composed only while the flag is set; its content reads the comment state
        // held above.
        if (showCommentSheet) {
            // The sheet cannot be dismissed while a comment is being sent.
            CommentSheetDialog({
                // Closing also drops a pending reply target, so reopening the sheet starts a
                // top-level comment.
                if (!isSendingComment) {
                    showCommentSheet = false
                    replyToCommentId = null
                    replyToCommentName = null
                }
            }, !isSendingComment) {
                ContentCommentSheetContent(
                    comments = comments, commentTotal = commentTotal,
                    isLoading = isLoadingComments, isLoadingMore = isLoadingMoreComments, hasMore = commentHasMore,
                    commentInput = commentInput, onCommentInputChange = { commentInput = it }, isSending = isSendingComment,
                    replyToCommentName = replyToCommentName, onClearReplyTo = { replyToCommentId = null; replyToCommentName = null },
                    likedCommentIds = likedCommentIds, commentLikeCounts = commentLikeCounts,
                    busyCommentIds = busyCommentIds, commentRepliesState = commentRepliesState,
                    onLoadMore = {
                        if (!isLoadingComments && !isLoadingMoreComments && commentHasMore) {
                            // Set before launching, so a second onLoadMore in the same frame fails
                            // the guard above and cannot start a duplicate request.
                            isLoadingMoreComments = true
                            scope.launch {
                                val nextPage = commentPage + 1
                                // If a refresh starts while this request is in flight, the stale
                                // page is discarded. Returning early skips clearing the flag, but
                                // refreshComments has already reset it.
                                val generation = commentLoadGeneration
                                val result = safeApiCall { service.getComments(commentContentType, courseId, nextPage, 20) }
                                if (generation != commentLoadGeneration) return@launch
                                when (result) {
                                    is NetworkResult.Success -> {
                                        val list = result.data?.list.orEmpty()
                                        // Pages are appended as received; items already loaded are
                                        // not filtered out.
                                        comments = comments + list
                                        commentPage = nextPage
                                        // Same full-page rule as in refreshComments: fewer than 20
                                        // items on this page ends the paging.
                                        commentHasMore = list.size >= 20
                                        val (liked, counts) = collectCommentLikeState(list)
                                        // Merges this page's like state into the existing maps; on
                                        // a repeated id the newer page's values win.
                                        likedCommentIds = likedCommentIds + liked
                                        commentLikeCounts = commentLikeCounts + counts
                                    }
                                    is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "加载评论失败")
                                }
                                isLoadingMoreComments = false
                            }
                        }
                    },
                    onToggleLike = { commentId ->
                        if (!busyCommentIds.contains(commentId)) {
                            // The id is marked busy before the request, so repeat taps are
                            // rejected right away.
                            busyCommentIds = busyCommentIds + commentId
                            // Read before the request so the call made (like or unlike) and the
                            // local flip both match the state the user saw when tapping.
                            val liked = likedCommentIds[commentId] == true
                            scope.launch {
                                val result = safeApiCall { if (liked) service.unlikeComment(commentId) else service.likeComment(commentId) }
                                when (result) {
                                    is NetworkResult.Success -> {
                                        likedCommentIds = likedCommentIds + (commentId to !liked)
                                        val current = commentLikeCounts[commentId] ?: 0
                                        // Adjusts the count locally instead of refetching, floored
                                        // at zero: a count of 0 that gets unliked stays 0 rather
                                        // than becoming -1.
                                        commentLikeCounts = commentLikeCounts + (commentId to (current + (if (liked) -1 else 1)).coerceAtLeast(0))
                                    }
                                    is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "操作失败")
                                }
                                // Released after success or failure so the comment can be toggled
                                // again.
                                busyCommentIds = busyCommentIds - commentId
                            }
                        }
                    },
                    onPrepareReply = { commentId, userName -> replyToCommentId = commentId; replyToCommentName = userName },
                    onSendComment = {
                        val content = commentInput.trim()
                        if (content.isBlank()) {
                            CustomToast.failure(context, "评论内容不能为空")
                        } else if (!isSendingComment) {
                            // While true, this flag blocks a second send and, through the dialog's
                            // callbacks, dismissal of the sheet.
                            isSendingComment = true
                            scope.launch {
                                // The reply target is read when the send runs; a blank or null id
                                // sends a top-level comment.
                                val replyId = replyToCommentId
                                if (replyId.isNullOrBlank()) {
                                    val result = safeApiCall { service.publishComment(commentContentType = commentContentType, contentId = courseId, content = content) }
                                    when (result) {
                                        is NetworkResult.Success -> { commentInput = ""; CustomToast.success(context, "评论成功"); refreshComments() }
                                        is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "评论失败")
                                    }
                                } else {
                                    // A reply passes replyToCommentId. On success the reply target
                                    // and the cached replies are cleared before the list reloads.
                                    val result = safeApiCall { service.publishComment(commentContentType = commentContentType, contentId = courseId, content = content, replyToCommentId = replyId) }
                                    when (result) {
                                        is NetworkResult.Success -> { commentInput = ""; replyToCommentId = null; replyToCommentName = null; CustomToast.success(context, "回复成功"); commentRepliesState.clear(); refreshComments() }
                                        is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "评论失败")
                                    }
                                }
                                // Cleared after either outcome, re-enabling the send action and
                                // sheet dismissal.
                                isSendingComment = false
                            }
                        }
                    }
                )
            }
        }
        // In the code shown, both share actions only show a success toast and close the sheet.
        ShareBottomSheet(visible = showShareSheet, onDismiss = { showShareSheet = false },
            onCopyLink = { scope.launch { CustomToast.success(context, "链接已复制") }; showShareSheet = false },
            onShareWechat = { scope.launch { CustomToast.success(context, "分享成功") }; showShareSheet = false })
    }
}

/**
 * Takes a BoxScope receiver so it can align itself inside the parent Box. The 86dp end padding on
 * the text column keeps it clear of the action column on the right.
 */
@Composable
private fun BoxScope.CourseStudyBottomContent(course: InterestCourseItem?, progress: Int, progressIndex: Int, chapterTitle: String?, count: Int, isLiked: Boolean, isCollected: Boolean, onLike: () -> Unit, onCollect: () -> Unit, onComment: () -> Unit, onWriteComment: () -> Unit, onShare: () -> Unit) {
    Box(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().navigationBarsPadding().padding(bottom = 24.dp)) {
        Column(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 16.dp, end = 86.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank or missing avatar URL falls back to a bundled default image instead of
                // an empty AsyncImage.
                val avatar = course?.instructor_avatar?.trim().orEmpty()
                if (avatar.isNotBlank()) AsyncImage(model = avatar, contentDescription = null, modifier = Modifier.size(28.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                else Image(painter = painterResource(R.drawable.default_preson), contentDescription = null, modifier = Modifier.size(28.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                Spacer(Modifier.width(8.dp))
                Text(text = course?.instructor_name ?: "", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            Text(text = course?.title ?: "", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(6.dp))
            Text(text = course?.description ?: "", color = Color.White, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(6.dp))
            // Lesson number is the selected index plus one, floored at 1, so index 0 shows lesson
            // 1.
            Text(text = "主讲人:${course?.instructor_name ?: ""} | 当前学习: 第${(progressIndex + 1).coerceAtLeast(1)}课", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
    }
    // Vertically centred on the right edge. Each button's icon and label reflect the like and
    // collect flags passed in.
    Column(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        CourseStudyActionItem(icon = if (isLiked) R.drawable.dz_sel else R.drawable.dz, label = if (isLiked) "已赞" else "点赞", selected = isLiked, onClick = onLike)
        CourseStudyActionItem(icon = if (isCollected) R.drawable.sc_sel else R.drawable.scpng, label = if (isCollected) "已藏" else "收藏", selected = isCollected, onClick = onCollect)
        CourseStudyActionItem(icon = R.drawable.pl, label = "评论", selected = false, onClick = onComment)
        CourseStudyActionItem(icon = R.drawable.fenxiang, label = "分享", selected = false, onClick = onShare)
    }
}

/**
 * When selected, the highlight tint applies to both the icon and the label; otherwise both are
 * white.
 */
@Composable
private fun CourseStudyActionItem(icon: Int, label: String, selected: Boolean, onClick: () -> Unit) {
    val tint = if (selected) Color(0xFFFF7E22) else Color.White
    Column(modifier = Modifier.clickable { onClick() }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(32.dp), tint = tint)
        Spacer(Modifier.height(4.dp))
        Text(text = label, color = tint, fontSize = 12.sp)
    }
}

/**
 * Fixed 240x64dp card with a 1-based number before the title. The subtitle shows the duration for
 * unlocked chapters and a locked label otherwise.
 */
@Composable
internal fun TopChapterCard(index: Int, item: CourseChapterItem, selected: Boolean, unlocked: Boolean, onClick: () -> Unit) {
    val bg = if (selected) Color(0xFFB06A3A) else Color(0xFF8A8A8A).copy(alpha = 0.55f)
    val secondary = Color.White.copy(alpha = 0.85f)
    // A null or blank duration falls back to a fixed text label.
    val duration = item.duration?.takeIf { it.isNotBlank() } ?: "视频"
    val sub = if (unlocked) "视频 | $duration" else "未解锁"
    Box(modifier = Modifier.width(240.dp).height(64.dp).clip(RoundedCornerShape(8.dp)).background(bg).clickable { onClick() }.padding(horizontal = 12.dp, vertical = 10.dp)) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
            Text(text = "${index + 1}.${item.title}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(text = sub, color = secondary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * key(id) makes Compose discard and recreate VideoPlayer whenever id changes, even if the URL is
 * the same. id defaults to the URL.
 */
@Composable
fun ImmersiveVideoPlayer(url: String, id: String = url) {
    key(id) {
        VideoPlayer(url, true, id)
    }
}
