/*
 * Holds every piece of state for the program detail screen as remembered values: the program list,
 * per-program like, collect and comment counts, follows, and comment-sheet state. It hands them to
 * the page renderer and the comment sheet. One effect loads the program by id unless in preview. A
 * second loads the first comment page whenever the sheet is open for the active program.
 * CommunitySpringGalaDetailPage returns the per-page renderer used by the VerticalPager. The
 * comment sheet and share sheet read activeProgram, which follows the pager's current page.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.ShareBottomSheet
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.ui.components.rememberCommentRepliesState
import com.fenvovel.mryq.ui.feature.video.backIcon
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * 社区春晚节目详情：竖向翻页播放节目视频，右侧点赞 / 收藏 / 评论 / 分享与作者关注，底部作者与标签。
 * 预览模式（发布前的 evening_program_preview）直接展示传入的 [previewItem]，不请求详情、不显示互动按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunitySpringGalaDetailScreen(
    id: String = "",
    onBackClick: () -> Unit = {},
    navigateAction: (String) -> Unit = {},
    openComments: Boolean = false,
    highlightCommentId: String? = null,
    isPreviewMode: Boolean = false,
    previewItem: ProgramItem? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The API service is remembered, so it is created once per time this screen enters
    // composition.
    val api = remember { NetworkManager.create(ContentApiService::class.java) }
    val socialRepository = remember { SocialRemoteRepository() }
    // Outside preview, or when previewItem is null, the list starts empty and the screen shows the
    // loading text until the detail arrives.
    var programList by remember { mutableStateOf(listOfNotNull(previewItem.takeIf { isPreviewMode })) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // These maps are keyed by program id and shared with the page renderer, which reads and
    // updates them for likes, collects and comment counts.
    val likedById = remember { mutableStateMapOf<String, Boolean>() }
    val likeCountById = remember { mutableStateMapOf<String, Int>() }
    val collectedById = remember { mutableStateMapOf<String, Boolean>() }
    val collectCountById = remember { mutableStateMapOf<String, Int>() }
    val commentCountById = remember { mutableStateMapOf<String, Int>() }
    val programDetailById = remember { mutableStateMapOf<String, ProgramItem>() }
    // The set is replaced, never mutated, so each follow change assigns a new set and triggers
    // recomposition.
    val followingUserIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // openComments only sets the first value. Changing it later doesn't reopen the sheet.
    val showCommentSheet = remember { mutableStateOf(openComments) }
    val showShareSheet = remember { mutableStateOf(false) }
    // The page count lambda reads programList each time, so the pager follows the list after the
    // detail replaces it.
    val pagerState = rememberPagerState { programList.size }
    val commentText = remember { mutableStateOf("") }
    val isSendingComment = remember { mutableStateOf(false) }
    val comments = remember { mutableStateOf<List<CommentItem>>(emptyList()) }
    val isLoadingComments = remember { mutableStateOf(false) }
    val isLoadingMoreComments = remember { mutableStateOf(false) }
    val commentHasMore = remember { mutableStateOf(false) }
    val commentTotal = remember { mutableStateOf<Int?>(null) }
    val commentPage = remember { mutableStateOf(1) }
    val likedCommentIds = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val commentLikeCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val busyCommentIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val replyToCommentId = remember { mutableStateOf<String?>(null) }
    val replyToCommentName = remember { mutableStateOf<String?>(null) }
    val commentRepliesState = rememberCommentRepliesState()
    // getOrNull gives null while the list is empty, which stops the comment load and makes the
    // share actions do nothing.
    val activeProgram = remember { derivedStateOf { programList.getOrNull(pagerState.currentPage) } }

    // 预览不请求网络；否则按 id 取节目详情，作者关注状态以接口返回为初值。
    LaunchedEffect(id, isPreviewMode) {
        // A blank id sends no request. loadError stays null, so the screen keeps showing the
        // loading text.
        if (isPreviewMode || id.isBlank()) return@LaunchedEffect
        when (val result = safeApiCall { fetchProgramDetail(api, id) }) {
            is NetworkResult.Success -> {
                val program = result.data
                if (program != null) {
                    programDetailById[program.id] = program
                    // The creator's user_id is preferred over the program's own user_id, then
                    // trimmed. For example, " 42 " becomes "42", and null or blank values skip the
                    // follow seed.
                    val creatorId = (program.creator?.user_id ?: program.user_id)?.trim().orEmpty()
                    // Follow state is seeded only to add the creator. A false or null flag leaves
                    // the set unchanged.
                    if (creatorId.isNotBlank() && (program.creator?.is_following ?: program.is_following) == true) {
                        followingUserIds.value = followingUserIds.value + creatorId
                    }
                    // A successful detail load shows exactly one page, the fetched program.
                    programList = listOf(program)
                }
            }
            is NetworkResult.Error -> loadError = result.exception.message ?: "节目加载失败"
        }
    }

    // 评论弹层打开（或换了节目）时取第一页评论
    LaunchedEffect(showCommentSheet.value, activeProgram.value?.id) {
        val program = activeProgram.value
        if (!showCommentSheet.value || program == null) return@LaunchedEffect
        isLoadingComments.value = true
        // The "sf_program" target type must match the one passed to CommentSheetContent below, so
        // loaded and posted comments refer to the same target.
        when (val result = safeApiCall { SpringGalaCommentResult(api, "sf_program", program)() }) {
            is NetworkResult.Success -> {
                val list = result.data?.list.orEmpty()
                comments.value = list
                commentTotal.value = result.data?.total
                // A full page is taken to mean there may be more. With 20 rows hasMore is true and
                // with 19 it is false, so a total of exactly 20 costs one extra empty request.
                commentHasMore.value = list.size >= 20
                // Resetting to page 1 keeps later load-more requests counting from this fresh
                // first page.
                commentPage.value = 1
                // The like flags and counts are rebuilt from this page only, replacing any earlier
                // values.
                collectCommentLikeState(list).let { (liked, counts) ->
                    likedCommentIds.value = liked
                    commentLikeCounts.value = counts
                }
            }
            is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "评论加载失败")
        }
        // The flag is cleared after both outcomes, so the sheet never stays stuck in its loading
        // state.
        isLoadingComments.value = false
    }

    // The renderer is rebuilt on each recomposition with the current list and shared state, then
    // invoked per pager index.
    val page = CommunitySpringGalaDetailPage(
        programList = programList,
        pagerState = pagerState,
        likedById = likedById,
        likeCountById = likeCountById,
        collectedById = collectedById,
        collectCountById = collectCountById,
        commentCountById = commentCountById,
        programDetailById = programDetailById,
        currentUserId = AuthStorage.getUserId(),
        followingUserIds = followingUserIds,
        isPreview = isPreviewMode,
        scope = scope,
        api = api,
        context = context,
        showCommentSheet = showCommentSheet,
        showShareSheet = showShareSheet,
        onNavigate = navigateAction,
        socialRepository = socialRepository,
    )

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // An empty list shows the load error if there is one, and otherwise the loading text.
        if (programList.isEmpty()) {
            Text(
                text = loadError ?: "加载中...",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            // page is invoked with the pager scope and the index of each page being drawn.
            VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
                page(this, index)
            }
        }
        // The back button comes after the pager in the Box, so it draws on top of the video pages.
        IconButton(
            onClick = onBackClick,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(4.dp),
            content = backIcon
        )
    }
    // The sheet is composed only while shown. It reads and writes the same comment state as the
    // loading effect above.
    if (showCommentSheet.value) {
        CommentSheetContent(
            commentText, isSendingComment, showCommentSheet, showShareSheet, scope, api, context,
            commentRepliesState, highlightCommentId.orEmpty(), commentTotal, comments, isLoadingComments,
            isLoadingMoreComments, commentHasMore, likedCommentIds, commentLikeCounts, busyCommentIds,
            replyToCommentName, replyToCommentId, activeProgram, commentPage, "sf_program", commentCountById
        )()
    }
    // Both share actions act on the current page's program in a launched coroutine, and do nothing
    // when there is no active program.
    ShareBottomSheet(
        visible = showShareSheet.value,
        onDismiss = { showShareSheet.value = false },
        onShareToWechatFriend = { activeProgram.value?.let { scope.launch { shareVideoTypeZero(context, it) } } },
        onShareToWechatMoments = { activeProgram.value?.let { scope.launch { shareVideoTypeOne(context, it) } } },
    )
}
