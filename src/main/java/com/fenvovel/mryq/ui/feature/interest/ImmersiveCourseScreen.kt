/*
 * Renders a full-screen course view: the cover image as a backdrop, category tabs, course details,
 * a row of episode cards, and a column of like, collect, comment and share actions. Categories,
 * the selected index, episodes and the current course are read from ImmersiveCourseViewModel, and
 * the screen calls selectTab when a tab is tapped or a horizontal swipe passes 56dp. Like and
 * collect change local counters first and push the same values into the model, then put both back
 * if the model's callback reports failure. Comment state lives in this screen, keyed by the course
 * id, and CommentSheetContent changes it only through the setter lambdas it is given. Share
 * actions and link copying run in the screen's coroutine scope.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommentSheetDialog
import com.fenvovel.mryq.ui.components.ShareBottomSheet
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.ui.components.rememberCommentRepliesState
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.DateUtils
import kotlinx.coroutines.launch

/**
 * Builds the screen from the view model's state. The onBack default does nothing and the model
 * defaults to viewModel(), so the preview can call this with no arguments.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ImmersiveCourseScreen(
    onBack: () -> Unit = {},
    model: ImmersiveCourseViewModel = viewModel()
) {
    // Tab titles come from apiCategories when it has entries, otherwise from courseCategories.
    // selectedTab is therefore an index into whichever list is shown.
    val tabs = if (model.apiCategories.isNotEmpty()) model.apiCategories.map { it.name } else model.courseCategories.map { it.name }
    val selectedTab = model.selectedTabIndex
    val episodes = model.episodes
    val currentCourse = model.currentCourse
    // The trimmed course id is empty when no course is loaded. An empty id makes the like, collect
    // and comment buttons return early and makes refreshComments do nothing.
    val contentId = currentCourse?.course_id?.trim().orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { NetworkManager.create(ContentApiService::class.java) }
    // Keyed on contentId, so switching to another course reseeds these from that course. While the
    // id stays the same, the local value is kept even if the model replaces its course object.
    var isLiked by remember(contentId) { mutableStateOf(currentCourse?.is_liked == true) }
    var isCollected by remember(contentId) { mutableStateOf(currentCourse?.is_favorited == true) }
    var likeCount by remember(contentId) { mutableStateOf(currentCourse?.like_count ?: 0) }
    var collectCount by remember(contentId) { mutableStateOf(currentCourse?.collect_count ?: 0) }
    var commentCount by remember(contentId) { mutableStateOf(currentCourse?.comment_count ?: 0) }
    // Not keyed on contentId, so an open share sheet stays open when the course changes.
    var showShareSheet by remember { mutableStateOf(false) }
    // rememberSaveable keeps the sheet's visibility, the typed text and the reply target across
    // configuration changes, and the contentId key resets them for a new course.
    var showCommentSheet by rememberSaveable(contentId) { mutableStateOf(false) }
    var commentInput by rememberSaveable(contentId) { mutableStateOf("") }
    var actionBusy by remember(contentId) { mutableStateOf(false) }
    var comments by remember(contentId) { mutableStateOf<List<CommentItem>>(emptyList()) }
    var isLoadingComments by remember(contentId) { mutableStateOf(false) }
    var isReplying by remember(contentId) { mutableStateOf(false) }
    var hasMoreComments by remember(contentId) { mutableStateOf(true) }
    // Pages start at 1. refreshComments sets this back to 1, and CommentSheetContent advances it
    // through commentPageSetter.
    var commentPage by remember(contentId) { mutableStateOf(1) }
    var commentTotal by remember(contentId) { mutableStateOf<Int?>(null) }
    var likedCommentIds by remember(contentId) { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    var commentLikeCounts by remember(contentId) { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var expandedCommentIds by remember(contentId) { mutableStateOf<Set<String>>(emptySet()) }
    var replyToId by rememberSaveable(contentId) { mutableStateOf<String?>(null) }
    var replyToName by rememberSaveable(contentId) { mutableStateOf<String?>(null) }
    // Not keyed on contentId. refreshComments clears it before every first-page load, so replies
    // loaded for an older list are dropped.
    val repliesState = rememberCommentRepliesState()
    val density = LocalDensity.current
    // Swipe threshold in pixels. For example, at density 3.0, 56dp becomes 168px.
    val swipePx = with(density) { 56.dp.toPx() }
    // Running horizontal distance of the current drag. It is negative when the finger moves left.
    var dragTotal by remember { mutableStateOf(0f) }

    // 左右滑动切换分类
    Box(modifier = Modifier.fillMaxSize().background(Color.Black).pointerInput(tabs, selectedTab) {
        // pointerInput is keyed on tabs and selectedTab. When either changes, the detector
        // restarts and sees the current index and tab count, not the values from when it first
        // started.
        detectHorizontalDragGestures(
            onDragStart = { dragTotal = 0f },
            onDragEnd = {
                if (dragTotal <= -swipePx && selectedTab < tabs.lastIndex) {
                    // A leftward drag of at least swipePx moves to the next tab. For example, a
                    // total of -200px against a threshold of 168px with tab 1 of 3 selected calls
                    // selectTab(2). On the last tab nothing happens.
                    model.selectTab(selectedTab + 1)
                } else if (dragTotal >= swipePx && selectedTab > 0) {
                    // A rightward drag of at least swipePx moves to the previous tab, but only
                    // when the current tab is not the first. Drags shorter than the threshold in
                    // either direction are ignored.
                    model.selectTab(selectedTab - 1)
                }
                dragTotal = 0f
            },
            onHorizontalDrag = { _, dragAmount -> dragTotal += dragAmount }
        )
    }) {
        // Prefers cover_image and falls back to cover. Each is trimmed, and a blank value counts
        // as missing, so coverUrl is null only when neither has text.
        val coverUrl = currentCourse?.cover_image?.trim().takeIf { !it.isNullOrBlank() } ?: currentCourse?.cover?.trim().takeIf { !it.isNullOrBlank() }
        if (coverUrl != null) {
            AsyncImage(
                model = coverUrl,
                contentDescription = "Background",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Bundled drawable shown when the course has no usable cover URL, including while no
            // course is loaded.
            Image(
                painter = painterResource(id = R.drawable.man),
                contentDescription = "Background",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // 渐变遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.5f),
                            Color.Transparent,
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.7f)
                        )
                    )
                )
        )

        // 顶部导航
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
        ) {
            // 顶部导航
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back icon inset by 10dp; tapping it only calls onBack, and the screen changes no
                // state of its own.
                Icon(
                    painter = painterResource(R.drawable.back_left),
                    contentDescription = "Back",
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .size(24.dp)
                        .clickable { onBack() },
                    tint = Color.White
                )
                // Takes the remaining row width after the back icon. The container is transparent
                // and the divider is empty, so the backdrop shows through.
                ScrollableTabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = Color.Transparent,
                    contentColor = Color.White,
                    edgePadding = 0.dp,
                    indicator = { tabPositions ->
                        if (selectedTab < tabPositions.size) {
                            // The indicator is drawn only when selectedTab is a valid position.
                            // tabPositions[selectedTab] would throw when the index is past the
                            // end, for example while the tab list is empty.
                            TabRowDefaults.SecondaryIndicator(
                                modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                                color = Color.White
                            )
                        }
                    },
                    divider = {},
                    modifier = Modifier.weight(1f)
                ) {
                    // One tab per title. The selected tab is bold, and tapping any tab goes
                    // through the same selectTab used by swiping.
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { model.selectTab(index) },
                            text = {
                                Text(
                                    text = title,
                                    fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        )
                    }
                }
            }
        }

        // 底部内容：课程信息 + 剧集列表
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题 + 作者信息 + 更新信息
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // 课程信息
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 72.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 作者信息
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The instructor avatar URL is trimmed. When it is blank, a bundled default
                    // image takes its place, with the same 28dp circular crop and white border.
                    val author = currentCourse?.instructor_avatar?.trim().orEmpty()
                    if (author.isNotBlank()) {
                        AsyncImage(
                            model = author,
                            contentDescription = null,
                            modifier = Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(50))
                                .border(1.dp, Color.White, RoundedCornerShape(50)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Image(
                            painter = painterResource(id = R.drawable.default_preson),
                            contentDescription = null,
                            modifier = Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(50))
                                .border(1.dp, Color.White, RoundedCornerShape(50)),
                            contentScale = ContentScale.Crop
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Uses the instructor name as given when it is not blank, otherwise a fixed
                    // label. This name is not trimmed here, unlike the speaker fallback further
                    // down.
                    Text(
                        text = currentCourse?.instructor_name?.takeIf { it.isNotBlank() } ?: "讲师",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // 标题
                Spacer(modifier = Modifier.height(12.dp))
                // The course title falls back to a fixed label when it is missing or blank.
                Text(
                    text = currentCourse?.title?.takeIf { it.isNotBlank() } ?: "课程",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The description is shown in at most two lines with an ellipsis. The spacer after
                // it is added only when a description is shown, so the gap does not double when it
                // is absent.
                val courseDescription = currentCourse?.description?.trim().orEmpty()
                if (courseDescription.isNotBlank()) {
                    Text(
                        text = courseDescription,
                        color = Color.White,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                }
                // 课程来源信息
                val course=currentCourse?.source?.trim()?.takeIf { it.isNotBlank() }
                    ?: currentCourse?.instructor_name?.trim()?.takeIf { it.isNotBlank() }
                        ?: "讲师"

                // When updated_at has text, it is formatted by DateUtils.formatIsoDate. When it is
                // blank, a fixed text is shown in its place.
                val updateAt = currentCourse?.updated_at?.trim().orEmpty()
                // The speaker label uses source first, then the trimmed instructor name, then a
                // fixed label, whichever is the first one that is not blank.
                Text(
                    text = "主讲人: $course | 更新时间: ${if (updateAt.isNotBlank()) DateUtils.formatIsoDate(updateAt) else "每天0点更新"}",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp
                )
            }

        }
            // 剧集列表
            Spacer(modifier = Modifier.height(16.dp))
            // The episode list scrolls horizontally with 16dp edge padding and 12dp between cards.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Items are not given keys, so cards are matched by position when the episode list
                // changes.
                items(episodes) { episode ->
                    EpisodeCard(episode = episode)
                }
            }
        }

        // 右侧按钮区域
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Optimistic like toggle. For example, 5 likes while not liked becomes liked with 6.
            // Unliking at 0 stays at 0 because of coerceAtLeast(0). The action string sent to the
            // server comes from the state before the tap.
            ImmersiveCourseActionItem(
                iconRes = if (isLiked) R.drawable.dz_sel else R.drawable.dz,
                label = if (isLiked) "已点赞" else "点赞",
                selected = isLiked,
                onClick = {
                    if (contentId.isBlank() || actionBusy) return@ImmersiveCourseActionItem
                    val wasLiked = isLiked
                    val previousLikeCount = likeCount
                    val targetLiked = !wasLiked
                    val targetLikeCount = (previousLikeCount + if (targetLiked) 1 else -1).coerceAtLeast(0)
                    isLiked = targetLiked
                    likeCount = targetLikeCount
                    model.updateCourseLikeState(contentId, liked = targetLiked, likeCount = targetLikeCount)
                    val action = if (wasLiked) "unlike" else "like"
                    model.likeContent(action, contentId) { success, message ->
                        if (!success) {
                            // On failure, both the local state and the model are set back to the
                            // values saved before the tap, so the two stay in agreement.
                            isLiked = wasLiked
                            likeCount = previousLikeCount
                            model.updateCourseLikeState(contentId, liked = wasLiked, likeCount = previousLikeCount)
                        }
                        if (success) {
                            // The toast text depends on the action that was sent, not on the
                            // current isLiked value.
                            CustomToast.success(context, if (action == "like") "点赞成功" else "取消点赞成功")
                        } else {
                            CustomToast.failure(context, message ?: "操作失败")
                        }
                    }
                }
            )
            // Same optimistic pattern as the like button, applied to collected state and
            // collectCount, with "collect" or "uncollect" chosen from the state before the tap.
            ImmersiveCourseActionItem(
                iconRes = if (isCollected) R.drawable.sc_sel else R.drawable.scpng,
                label = if (isCollected) "已收藏" else "收藏",
                selected = isCollected,
                onClick = {
                    if (contentId.isBlank() || actionBusy) return@ImmersiveCourseActionItem
                    val wasCollected = isCollected
                    val previousCollectCount = collectCount
                    val targetCollected = !wasCollected
                    val targetCollectCount = (previousCollectCount + if (targetCollected) 1 else -1).coerceAtLeast(0)
                    isCollected = targetCollected
                    collectCount = targetCollectCount
                    model.updateCourseCollectState(contentId, collected = targetCollected, collectCount = targetCollectCount)
                    val action = if (wasCollected) "uncollect" else "collect"
                    model.collectContent(action, contentId) { success, message ->
                        if (!success) {
                            // Puts the collected state and count back, both locally and in the
                            // model, when the request fails.
                            isCollected = wasCollected
                            collectCount = previousCollectCount
                            model.updateCourseCollectState(contentId, collected = wasCollected, collectCount = previousCollectCount)
                        }
                        if (success) {
                            // The success text is chosen by the action that was sent. A failure
                            // shows the server message, or a generic text when the message is
                            // null.
                            CustomToast.success(context, if (action == "collect") "收藏成功" else "取消收藏成功")
                        } else {
                            CustomToast.failure(context, message ?: "操作失败")
                        }
                    }
                }
            )
            // Opens the comment sheet only when there is a course id. Loading then starts from the
            // LaunchedEffect inside the sheet branch.
            ImmersiveCourseActionItem(
                iconRes = R.drawable.pl,
                label = "评论",
                selected = false,
                onClick = {
                    if (contentId.isBlank()) return@ImmersiveCourseActionItem
                    showCommentSheet = true
                }
            )
            // Sharing has no id check. The empty contentId is passed on to the share helpers as it
            // is.
            ImmersiveCourseActionItem(
                iconRes = R.drawable.fenxiang,
                label = "分享",
                selected = false,
                onClick = { showShareSheet = true }
            )
        }

        // Content type sent with every comment request for this screen, to getCommentList here and
        // through CommentSheetContent.
        val commentContentType = "course"

        // 重置到第一页并重新加载评论
        fun refreshComments() {
            // Without an id there is nothing to load, and the current comment state is left
            // unchanged.
            if (contentId.isBlank()) return
            // Runs in the screen's scope: it marks loading, resets the page to 1 and clears the
            // replies, then fetches page 1 and replaces the list instead of appending to it.
            scope.launch {
                isLoadingComments = true
                commentPage = 1
                repliesState.clear()
                // safeApiCall wraps the request in NetworkResult, so failures come back as the
                // Error branch below and are not thrown.
                val result = safeApiCall { api.getCommentList(commentContentType, contentId, 1) }
                when (result) {
                    is NetworkResult.Success -> {
                        val data: CommentListData? = result.data
                        val list = data?.list ?: emptyList()
                        comments = list
                        // A full page of 20 is taken as a sign that more pages may follow. For
                        // example, 20 results keep loading enabled and 13 turn it off.
                        hasMoreComments = list.size >= 20
                        commentTotal = data?.total
                        // Builds per-comment liked flags and like counts from the fresh list,
                        // replacing any maps left from earlier loads.
                        val (likedMap, likeCountMap) = collectCommentLikeState(list)
                        likedCommentIds = likedMap
                        commentLikeCounts = likeCountMap
                        // The server total becomes the comment count. When total is null, the
                        // previous count is kept.
                        commentCount = data?.total ?: commentCount
                    }
                    is NetworkResult.Error -> {
                        // On error only a toast is shown. The comments, page flags and counts keep
                        // their previous values.
                        CustomToast.failure(context, result.exception.message ?: "加载失败")
                    }
                }
                // Cleared after either branch, so the loading flag does not stay set after a
                // failed request.
                isLoadingComments = false
            }
        }

        if (showCommentSheet) {
            // Runs when the sheet enters composition and again if contentId changes. The empty
            // check means reopening the sheet does not refetch comments that are already loaded.
            LaunchedEffect(contentId) {
                if (comments.isEmpty()) {
                    refreshComments()
                }
            }
            // Dismissal is refused while actionBusy is true. A dismissal that goes through also
            // clears the reply target, so the next opening starts as a top-level comment.
            CommentSheetDialog(
                onDismissRequest = {
                    if (actionBusy) return@CommentSheetDialog
                    showCommentSheet = false
                    replyToId = null
                    replyToName = null
                },
                allowDismiss = !actionBusy
            ) {
                // Screen state goes in as value and setter pairs. The state lambdas read the
                // current value when they are called, not when they are composed. isLoadingSetter
                // and isLoadingCommentsSetter both write the same isLoadingComments.
                CommentSheetContent(
                    comments = comments,
                    isLoadingState = { isLoadingComments },
                    isLoadingSetter = { isLoadingComments = it },
                    expandedIds = expandedCommentIds,
                    expandedIdsSetter = { expandedCommentIds = it },
                    likedIds = likedCommentIds,
                    likedIdsSetter = { likedCommentIds = it },
                    commentCounts = commentLikeCounts,
                    commentCountsSetter = { commentLikeCounts = it },
                    hasMoreState = { hasMoreComments },
                    commentPageState = { commentPage },
                    commentPageSetter = { commentPage = it },
                    replyingState = { isReplying },
                    replyingSetter = { isReplying = it },
                    hasMoreSetter = { hasMoreComments = it },
                    commentsSetter = { comments = it },
                    scope = scope,
                    api = api,
                    context = context,
                    commentInput = commentInput,
                    commentInputSetter = { commentInput = it },
                    commentBusy = actionBusy,
                    commentBusySetter = { actionBusy = it },
                    sheetVisible = showCommentSheet,
                    sheetVisibleSetter = { showCommentSheet = it },
                    replyToId = replyToId,
                    replyToIdSetter = { replyToId = it },
                    replyToName = replyToName,
                    replyToNameSetter = { replyToName = it },
                    contentId = contentId,
                    commentTotal = commentTotal,
                    repliesState = repliesState,
                    commentCount = commentCount,
                    commentCountSetter = { commentCount = it },
                    isLoadingCommentsSetter = { isLoadingComments = it },
                    contentTypeForComment = commentContentType
                )
            }
        }

        // Both share callbacks hide the sheet right away without waiting for their coroutine. Copy
        // link runs CopyCourseLinkAction in the scope and leaves the sheet open.
        ShareBottomSheet(
            visible = showShareSheet,
            onDismissRequest = { showShareSheet = false },
            onWeChatClick = {
                val target = currentCourse
                scope.launch {
                    // currentCourse is captured into target before launching, so the helper shares
                    // the course that was showing at the time of the tap.
                    shareCourseFromCourseScreen(
                        context = context,
                        courseId = contentId,
                        currentCourse = target
                    )
                }
                showShareSheet = false
            },
            onMomentsClick = {
                val target = currentCourse
                scope.launch {
                    // The second share target calls shareImmersiveCourse instead, with the same
                    // arguments and the same capture of the course.
                    shareImmersiveCourse(
                        context = context,
                        courseId = contentId,
                        currentCourse = target
                    )
                }
                showShareSheet = false
            },
            onCopyLink = {
                scope.launch { CopyCourseLinkAction(context, contentId)() }
            },
            title = "微信好友",
            desc = "朋友圈"
        )
    }
}

/**
 * Draws a white-tinted 32dp icon above a 12sp label. The label text also serves as the icon's
 * content description.
 */
@Composable
fun ActionIconItem(iconRes: Int, text: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = text,
            tint = Color.White,
            modifier = Modifier.size(32.dp)
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(text, color = Color.White, fontSize = 12.sp)
    }
}

/**
 * Fixed 180 by 80dp card on a translucent white background, with the title at the top and the
 * duration at the bottom.
 */
@Composable
fun EpisodeCard(episode: EpisodeItem) {
    Box(
        modifier = Modifier
            .width(180.dp)
            .height(80.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.85f))
            .clickable { }
            .padding(12.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxSize()
        ) {
            // The title is limited to two lines at a 20sp line height, which fits the 80dp card
            // after its 12dp padding.
            Text(
                text = episode.title,
                color = Color(0xFF333333),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 20.sp
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The duration is trimmed, and a dash is shown when it is blank.
                Text(
                    text = "视频 | ${episode.duration.trim().ifBlank { "—" }}",
                    color = Color(0xFF666666),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Vertical icon and label used for the right-hand action buttons. The whole 52dp-wide column is
 * the click target.
 */
@Composable
private fun ImmersiveCourseActionItem(
    iconRes: Int,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // When selected, Color.Unspecified leaves the drawable's own colours untinted. When not
    // selected, the icon is tinted white and the label uses a separate accent colour.
    val iconTint = if (selected) Color.Unspecified else Color.White
    val textColor = if (selected) Color(0xFFFFA86E) else Color.White
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .width(52.dp)
            .clickable(onClick = onClick)
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            tint = iconTint,
            modifier = Modifier.size(30.dp)
        )
        // A blank label drops both the spacer and the text, leaving only the icon.
        if (label.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = label,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}

/**
 * The preview calls the screen with its default arguments, so the model comes from viewModel().
 */
@Preview
@Composable
fun ImmersiveCourseScreenPreview() {
    ImmersiveCourseScreen()
}
