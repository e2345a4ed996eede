/*
 * Renders the detail page for a topic post or a moment as one Box that stacks a refreshable list
 * of header items and comments, a bottom action bar, a comment input bar, a share sheet and an
 * image preview overlay. TopicPostScreenContent gets every value and state holder from its caller.
 * When invoked with the scaffold padding, it reads those states to draw and writes them back from
 * click handlers. Post likes, post collects and comment likes go through TopicDetailViewModel
 * callbacks and change local counts only after a reported success, while a busy flag blocks
 * repeated taps during a pending request. isMomentDetail picks the header layout, the bottom bar
 * variant and whether pull-to-refresh is on.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.components.ShareBottomSheet
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * Holds the caller's hoisted state. Plain values are read-only inputs for this composition. The
 * MutableState, SnapshotStateMap and SnapshotStateList fields are shared with the caller, so
 * writes made here to fields such as showCommentInput, replyToCommentId or likedCommentIds reach
 * anything else that reads them. likedCommentIds and commentLikeCounts act as per-comment
 * overrides keyed by comment id, and they take precedence over the values stored inside each
 * CommentItem.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class TopicPostScreenContent(
    private val isMomentDetail: Boolean,
    private val isLoading: Boolean,
    private val comments: List<CommentItem>,
    private val actionBarHeight: Float,
    private val viewModel: TopicDetailViewModel,
    private val contentId: String,
    private val contentType: String,
    private val isLoadingMore: Boolean,
    private val hasMore: Boolean,
    private val topicDetail: TopicDetail?,
    private val topicId: String,
    private val onNavigate: (String) -> Unit,
    private val commentImagePreviewState: FeedImagePreviewState,
    private val commentTotal: Int,
    private val displayedComments: List<CommentItem>,
    private val highlightCommentId: String,
    private val context: android.content.Context,
    private val commentRepliesState: CommentRepliesState,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val commentNicknameLookup: Map<String, String>,
    private val navBarBottomInset: Float,
    private val shareSheetState: androidx.compose.material3.SheetState,
    private val likedCommentIds: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val commentLikeCounts: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    private val busyCommentIds: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val replyToCommentId: androidx.compose.runtime.MutableState<String>,
    private val replyToCommentName: androidx.compose.runtime.MutableState<String?>,
    private val showCommentInput: androidx.compose.runtime.MutableState<Boolean>,
    private val dismissCommentInput: () -> Unit,
    private val isLiked: androidx.compose.runtime.MutableState<Boolean>,
    private val likeCount: androidx.compose.runtime.MutableState<Int>,
    private val isCollected: androidx.compose.runtime.MutableState<Boolean>,
    private val collectCount: androidx.compose.runtime.MutableState<Int>,
    private val showShareSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val commentImages: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val commentText: androidx.compose.runtime.MutableState<String>,
    private val showVoiceInput: androidx.compose.runtime.MutableState<Boolean>,
    private val uploadingCommentImages: androidx.compose.runtime.MutableState<List<android.net.Uri>>,
    private val commentImagePickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<@JvmWildcard android.net.Uri>>,
    private val isSubmitting: Boolean,
) {
    // As an operator invoke, an instance is called like a composable function, e.g.
    // content(paddingValues), with the padding applied to the whole stacked layout.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {

        // Children of this Box are drawn in declaration order, so later ones sit on top: first the
        // list, then the dim scrim, then the action bar or the input bar, then the share sheet,
        // and last the image preview overlay, which covers everything while open.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(androidx.compose.ui.graphics.Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            // Moment details never show the refresh indicator whatever isLoading says, matching
            // enableRefresh being off for them below.
            val showLoading = if (isMomentDetail) false else isLoading
            // The bottom padding keeps room for the action bar so the last comment can scroll
            // clear of it; with actionBarHeight 56 the list content ends 72dp above the bottom
            // edge.
            val listContentPadding = PaddingValues(
                top = 0.dp,
                bottom = (actionBarHeight + 16).dp // 紧贴 actionBar 上边（即输入框区域上方）
            )

            // Remembered with its inputs as keys, so RefreshableLazyColumn gets the same lambda
            // instance across recompositions and a new one only when the mode, view model or
            // content identity changes.
            val onRefreshHeader = remember(
                isMomentDetail,
                viewModel,
                contentId,
                contentType
            ) {
                {
                    // This guard stops a refresh from reloading post detail for moments, even if
                    // the list invokes onRefresh for them.
                    if (!isMomentDetail) {
                        viewModel.loadPostDetail(
                            contentId,
                            contentType
                        )
                    }
                }
            }
            // Load-more asks the view model for comments of contentId only, and it is remembered
            // for the same stable-identity reason as onRefreshHeader.
            val onLoadMore = remember(viewModel, contentId) {
                { viewModel.getTopicComments(contentId) }
            }

            // 使用 LazyColumn(+ 下拉刷新 + segmented 头部)
            RefreshableLazyColumn(
                isRefreshing = showLoading,
                onRefresh = onRefreshHeader,
                isLoadingMore = isLoadingMore,
                onLoadMore = onLoadMore,
                hasMore = hasMore,
                empty = comments.isEmpty(),
                modifier = Modifier.fillMaxSize(),
                contentPadding = listContentPadding,
                enableRefresh = !isMomentDetail,
                content = {
                    if (isMomentDetail) {
                        // ============ Moments 三段式结构 ============
                        item {
                            // The author header and main body share one lazy item, so they scroll
                            // and are composed as a unit.
                            Column {
                                MomentDetailAuthorHeader(
                                    detail = topicDetail,
                                    topicId = topicId,
                                    onNavigate = onNavigate
                                )
                                // Image taps in the moment body open the same preview state used
                                // for comment images, so the single overlay at the end of the Box
                                // shows both.
                                MomentDetailMainContent(
                                    detail = topicDetail,
                                    onImageClick = { images, index ->
                                        commentImagePreviewState.open(images, index)
                                    }
                                )
                            }
                        }
                        // The actions row and the comments header are separate items placed after
                        // the body and before the comment rows.
                        item {
                            MomentActionsRow(detail = topicDetail)
                        }
                        item {
                            // The header shows commentTotal, not the size of displayedComments, so
                            // the two can differ while comments are still paging in.
                            MomentCommentsHeader(
                                count = commentTotal
                            )
                        }
                    } else {
                        // ============ 普通 Post 模板部分 ============
                        item {
                            // For regular posts, tags and text share one item, while the bottom
                            // section that carries the comment count gets its own.
                            Column {
                                com.fenvovel.mryq.ui.feature.springgala.nowkismet.TopicHeaderTags(
                                    topicDetail,
                                    onNavigate = onNavigate
                                )
                                com.fenvovel.mryq.ui.feature.springgala.nowkismet.TopicHeaderText(topicDetail)
                            }
                        }
                        item {
                            com.fenvovel.mryq.ui.feature.springgala.nowkismet.TopicHeaderBottom(
                                topicDetail = topicDetail,
                                commentTotal = commentTotal
                            )
                        }
                    }

                    // 评论列表
                    val finalComments = displayedComments
                    if (finalComments.isEmpty() && !isLoading && (!isMomentDetail || commentTotal == 0)) {
                        // The placeholder appears only when no comments are displayed and nothing
                        // is loading. For moments it also needs commentTotal to be zero, so a
                        // moment with a nonzero total but no loaded rows shows neither the
                        // placeholder nor any rows.
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "暂无评论，快来抢沙发吧",
                                    color = androidx.compose.ui.graphics.Color(0xFF999999),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    } else {
                        // Each row is wrapped in key(commentId), using originalId when present and
                        // id otherwise. If both are null the key is an empty string, and the like
                        // handler refuses to act for that row.
                        items(finalComments) { comment ->
                            // 按评论 ID 生成 key（避免依赖 index）
                            val commentId = comment.originalId ?: comment.id ?: ""
                            key(commentId) {
                                // The shown like state prefers the local override maps and falls
                                // back to the comment's own isMineLiked and stats.likes. A reply
                                // tap stores this comment's id and user name in the shared reply
                                // state, using a generic label when the name is empty, and then
                                // opens the input bar that receives those states.
                                CommentItemComposable5(
                                    comment = comment,
                                    onPreviewImages = { images, imgIndex ->
                                        commentImagePreviewState.open(images, imgIndex)
                                    },
                                    isHighlighted = highlightCommentId.isNotEmpty() && (comment.id == highlightCommentId || comment.originalId == highlightCommentId),
                                    viewModel = viewModel,
                                    context = context,
                                    repliesState = commentRepliesState,
                                    coroutineScope = coroutineScope,
                                    nicknameLookup = commentNicknameLookup,
                                    is_moments = isMomentDetail,
                                    isLiked = likedCommentIds[commentId] ?: comment.isMineLiked,
                                    likeCount = commentLikeCounts[commentId] ?: comment.stats.likes,
                                    isLoading = busyCommentIds[commentId] == true,
                                    onLikeClick = {
                                        if (commentId.isNullOrEmpty()) {
                                            // A comment without an id cannot be liked, so the tap
                                            // ends here with a failure toast and no busy flag is
                                            // set.
                                            CustomToast.failure(context, "评论ID缺失，无法点赞", 0)
                                            return@CommentItemComposable5
                                        }
                                        if (busyCommentIds[commentId] == true) return@CommentItemComposable5
                                        busyCommentIds[commentId] = true
                                        val currentLiked = likedCommentIds[commentId] ?: comment.isMineLiked
                                        val currentCount = commentLikeCounts[commentId] ?: comment.stats.likes
                                        viewModel.likeComment(if (currentLiked) "unlike" else "like", commentId) { success, msg ->
                                            if (success) {
                                                // Liked state and count were captured before the
                                                // request, so the result toggles from that snapshot.
                                                // For example, not liked with 3 likes sends "like",
                                                // and on success it stores liked=true and count 4 in
                                                // the override maps. Unliking at 0 stays at 0
                                                // through coerceAtLeast.
                                                val nextLiked = !currentLiked
                                                likedCommentIds[commentId] = nextLiked
                                                commentLikeCounts[commentId] = (currentCount + if (nextLiked) 1 else -1).coerceAtLeast(0)
                                            } else {
                                                // On failure no local state changes, and the server
                                                // message is shown when one is given, otherwise a
                                                // generic text.
                                                CustomToast.failure(context, msg ?: "点赞失败", 0)
                                            }
                                            // The busy flag set before the request is cleared on
                                            // success and on failure alike, so a later tap can
                                            // send again. While it is true, repeated taps return
                                            // early and the row gets isLoading=true.
                                            busyCommentIds[commentId] = false
                                        }
                                    },
                                    onReplyClick = {
                                        replyToCommentId.value = commentId
                                        replyToCommentName.value = comment.userName.ifEmpty { "用户" }
                                        showCommentInput.value = true
                                    }
                                )
                            }
                        }
                    }
                }
            )

            // While the input bar is open, a translucent black scrim covers the list and takes its
            // taps. Tapping the scrim calls dismissCommentInput, and indication=null avoids a
            // full-screen ripple.
            if (showCommentInput.value) {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.45f))
                        .clickable(
                            interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                            indication = null,
                            onClick = { dismissCommentInput() }
                        )
                )
            }

            // These busy flags live in this composition through remember rather than in the
            // caller. Both bar variants share them, but only one variant shows for a given
            // isMomentDetail, so each flag guards one post-level request at a time.
            val postLikeBusy = remember { mutableStateOf(false) }
            val postCollectBusy = remember { mutableStateOf(false) }
            // The action bar and the input bar are mutually exclusive, since both depend on
            // showCommentInput.
            if (!showCommentInput.value) {
                if (isMomentDetail) {
                    // The moment bar gets plain values and callbacks, and its like and collect
                    // handlers follow the same request-then-toggle flow as the regular bar below.
                    MomentDetailBottomBar(
                        modifier = Modifier.align(Alignment.BottomCenter),
                        bottomInset = navBarBottomInset.dp,
                        isLiked = isLiked.value,
                        likeCount = likeCount.value,
                        commentCount = commentTotal,
                        isCollected = isCollected.value,
                        collectCount = collectCount.value,
                        onLike = {
                            if (postLikeBusy.value) return@MomentDetailBottomBar
                            postLikeBusy.value = true
                            viewModel.likePostDetail(
                                if (isLiked.value) "unlike" else "like",
                                contentId
                            ) { success, msg ->
                                if (success) {
                                    // isLiked is flipped first, so the count adjustment reads the
                                    // new value: liking from 5 gives 6, and unliking from 0 stays
                                    // 0.
                                    isLiked.value = !isLiked.value
                                    likeCount.value =
                                        (likeCount.value + if (isLiked.value) 1 else -1)
                                            .coerceAtLeast(0)
                                } else {
                                    CustomToast.failure(context, msg ?: "操作失败")
                                }
                                postLikeBusy.value = false
                            }
                        },
                        onCollect = {
                            if (postCollectBusy.value) return@MomentDetailBottomBar
                            postCollectBusy.value = true
                            viewModel.collectPostDetail(
                                if (isCollected.value) "uncollect" else "collect",
                                contentId
                            ) { success, msg ->
                                if (success) {
                                    // Collect uses an explicit clamp instead of coerceAtLeast with
                                    // the same effect: uncollecting at 0 computes -1, which is
                                    // reset to 0.
                                    isCollected.value = !isCollected.value
                                    collectCount.value += if (isCollected.value) 1 else -1
                                    if (collectCount.value < 0) collectCount.value = 0
                                } else {
                                    CustomToast.failure(context, msg ?: "操作失败")
                                }
                                postCollectBusy.value = false
                            }
                        },
                        onComment = { showCommentInput.value = true },
                        onShare = { showShareSheet.value = true }
                    )
                } else {
                    // The regular post bar has a placeholder field taking the remaining width,
                    // followed by like, comment, collect and share labels. Its bottom padding adds
                    // the navigation bar inset, so 8dp plus a 24dp inset gives 32dp.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth(),
                        shadowElevation = 8.dp
                    ) {
                        // 普通 Post 底部操作栏：评论入口 + 点赞 / 评论 / 收藏 / 分享
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp + navBarBottomInset.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) lets the fake input stretch across the space the
                            // fixed-width labels leave, and tapping it only opens the real input
                            // bar.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(androidx.compose.ui.graphics.Color(0xFFF5F5F5), RoundedCornerShape(18.dp))
                                    .clickable { showCommentInput.value = true }
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                Text(
                                    text = "说点什么...",
                                    color = androidx.compose.ui.graphics.Color(0xFF999999),
                                    fontSize = 14.sp
                                )
                            }
                            // The label switches wording on isLiked and appends likeCount, so it
                            // recomposes whenever either state changes.
                            Text(
                                text = "${if (isLiked.value) "已赞" else "点赞"} ${likeCount.value}",
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .padding(start = 12.dp)
                                    .clickable {
                                        // This uses the same guard and toggle logic as the moment
                                        // bar's onLike and shares postLikeBusy with it.
                                        if (postLikeBusy.value) return@clickable
                                        postLikeBusy.value = true
                                        viewModel.likePostDetail(
                                            if (isLiked.value) "unlike" else "like",
                                            contentId
                                        ) { success, msg ->
                                            if (success) {
                                                isLiked.value = !isLiked.value
                                                likeCount.value =
                                                    (likeCount.value + if (isLiked.value) 1 else -1)
                                                        .coerceAtLeast(0)
                                            } else {
                                                CustomToast.failure(context, msg ?: "操作失败")
                                            }
                                            postLikeBusy.value = false
                                        }
                                    }
                            )
                            // The comment label shows commentTotal and opens the input bar without
                            // touching the reply target states.
                            Text(
                                text = "评论 $commentTotal",
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .padding(start = 12.dp)
                                    .clickable { showCommentInput.value = true }
                            )
                            Text(
                                text = "${if (isCollected.value) "已收藏" else "收藏"} ${collectCount.value}",
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .padding(start = 12.dp)
                                    .clickable {
                                        // The collect request mirrors the like flow, with
                                        // postCollectBusy as its guard and the clamp keeping
                                        // collectCount at or above zero.
                                        if (postCollectBusy.value) return@clickable
                                        postCollectBusy.value = true
                                        viewModel.collectPostDetail(
                                            if (isCollected.value) "uncollect" else "collect",
                                            contentId
                                        ) { success, msg ->
                                            if (success) {
                                                isCollected.value = !isCollected.value
                                                collectCount.value += if (isCollected.value) 1 else -1
                                                if (collectCount.value < 0) collectCount.value = 0
                                            } else {
                                                CustomToast.failure(context, msg ?: "操作失败")
                                            }
                                            postCollectBusy.value = false
                                        }
                                    }
                            )
                            // Share only sets showShareSheet, which the ShareBottomSheet further
                            // down reads as its visibility.
                            Text(
                                text = "分享",
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .padding(start = 12.dp)
                                    .clickable { showShareSheet.value = true }
                            )
                        }
                    }
                }
            }

            // 评论输入栏
            if (showCommentInput.value) {
                // The input bar takes the bottom slot in place of the action bar. It receives
                // every input state holder, the reply target set by a comment row's reply tap, and
                // dismissCommentInput as its close callback.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(),
                    color = androidx.compose.ui.graphics.Color.White,
                    shadowElevation = 12.dp
                ) {
                    CommentInputBar(
                        navBarBottomInset = navBarBottomInset,
                        commentImages = commentImages,
                        commentImagePreviewState = commentImagePreviewState,
                        onDismiss = dismissCommentInput,
                        commentText = commentText,
                        showVoiceInput = showVoiceInput,
                        uploadingCommentImages = uploadingCommentImages,
                        context = context,
                        commentImagePickerLauncher = commentImagePickerLauncher,
                        viewModel = viewModel,
                        contentId = contentId,
                        replyToCommentId = replyToCommentId,
                        replyToCommentName = replyToCommentName,
                        isSubmitting = isSubmitting
                    )
                }
            }

            // 分享面板
            ShareBottomSheet(
                visible = showShareSheet.value,
                sheetState = shareSheetState,
                onDismiss = { showShareSheet.value = false }, // 仅 UI 关闭，不退出页面
                onWechatClick = {
                    coroutineScope.launch {
                        // The share work runs in coroutineScope while the sheet is hidden at once,
                        // without waiting for the share to finish.
                        shareTopicPost(context, topicId, topicDetail)
                    }
                    showShareSheet.value = false
                },
                onCopyClick = {
                    coroutineScope.launch {
                        // Copying the link follows the same order: it launches the work, then
                        // hides the sheet immediately.
                        copyTopicLink(context, topicId, topicDetail)
                    }
                    showShareSheet.value = false
                }
            )

            // 评论图片预览
            FeedImagePreviewOverlay(state = commentImagePreviewState)
        }
    }
}
