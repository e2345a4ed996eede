/*
 * Renders parts of a topic detail page from data the caller owns. Each composable takes
 * TopicDetail fields, counts, flags and callbacks, and sends taps back through those callbacks or
 * straight to TopicDetailViewModel. Null detail fields fall back to empty text or zero counts
 * rather than failing. Local state lives in only two places: the per-reply like maps of the
 * comment row and the voice flags of the input bar. The input bar writes the caller's MutableState
 * and SnapshotStateList holders in place, so the caller reads typed text, attached images and the
 * voice toggle without extra callbacks.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.api.content.displayImages
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.ui.components.CommentAttachmentImages
import com.fenvovel.mryq.ui.components.CommentItemThread
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.FeedAvatarImage
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.rememberRuntimePermissionRequester
import com.fenvovel.mryq.ui.feature.activity.AsrVoiceRecorder
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.DateUtils
import kotlinx.coroutines.CoroutineScope

// topic_post 详情页（TopicPostScreenContent）用到的头部、评论行、底部栏与输入栏。

/** 评论原始 id（本地与服务端一致时即 comment_id）。 */
internal val CommentItem.originalId: String? get() = comment_id

/** 当前用户是否已赞该评论；服务端未给出时按未赞。 */
internal val CommentItem.isMineLiked: Boolean get() = is_liked == true

/** 评论的统计数（点赞数）。 */
internal val CommentItem.stats: CommentItemStats get() = CommentItemStats(likes = like_count)

/**
 * Holds only the like count read from like_count; the stats extension above builds a new instance
 * on every read.
 */
internal data class CommentItemStats(val likes: Int)

/** 评论者名称：昵称优先，其次用户名，都没有时为空串。 */
internal val CommentItem.userName: String
    get() = nickname?.takeIf { it.isNotBlank() } ?: user_name.orEmpty()

/** 复制话题帖链接，成功与失败都给出提示。 */
internal suspend fun copyTopicLink(
    context: Context,
    topicId: String,
    topicDetail: TopicDetail?
) {
    // 动态与帖子都按 topic 场景生成链接；详情未加载时仍用路由里的 id。
    val targetId = topicDetail?.id?.takeIf { it.isNotBlank() } ?: topicId
    // copyShareLink is called with the topic scene and type for every target. Success shows a
    // fixed toast, and Failed shows the reason carried by the result. Because this is a suspend
    // function, it must run inside a coroutine.
    when (val result = ShareCoordinator.copyShareLink(context, scene = "topic", targetType = "topic", targetId = targetId)) {
        is ShareCoordinator.CopyLinkResult.Success -> CustomToast.info(context, "链接已复制，可发送给朋友")
        is ShareCoordinator.CopyLinkResult.Failed -> CustomToast.failure(context, result.reason)
    }
}

/** 动态详情顶部：作者头像、昵称与发布时间，点击进入作者空间。 */
@Composable
internal fun MomentDetailAuthorHeader(
    detail: TopicDetail?,
    topicId: String,
    onNavigate: (String) -> Unit
) {
    // The author id falls back from author.id to author.user_id to author_id. Each step only
    // replaces a null, so a blank author.id is kept and then disables the click below.
    val authorId = detail?.author?.id ?: detail?.author?.user_id ?: detail?.author_id
    // A blank nickname falls through to author_name, and a missing author_name becomes an empty
    // string, which the text below replaces with 用户.
    val name = detail?.author?.nickname?.takeIf { it.isNotBlank() } ?: detail?.author_name.orEmpty()
    // The whole row is the tap target. It is disabled when authorId is null or blank, so
    // onNavigate never receives space/ without an id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !authorId.isNullOrBlank()) { onNavigate("space/$authorId") }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar url prefers the nested author object and falls back to the flat author_avatar
        // field.
        FeedAvatarImage(
            url = detail?.author?.avatar ?: detail?.author_avatar,
            modifier = Modifier.size(40.dp).clip(CircleShape),
            size = 40.dp
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(name.ifBlank { "用户" }, color = Color(0xFF1A1A1A), fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // created_at may be null here; formatting it into relative time is left to DateUtils.
            Text(DateUtils.formatRelativeTime(detail?.created_at), color = Color(0xFF999999), fontSize = 12.sp)
        }
    }
}

/** 动态正文与图片；点图片打开预览。 */
@Composable
internal fun MomentDetailMainContent(
    detail: TopicDetail?,
    onImageClick: (List<String>, Int) -> Unit
) {
    // Nothing is drawn until the detail has loaded.
    if (detail == null) return
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        if (detail.content.isNotBlank()) {
            Text(detail.content, color = Color(0xFF333333), fontSize = 15.sp, lineHeight = 24.sp)
        }
        // The full image list goes up with the tapped index, so the caller's preview can page
        // through every image starting from the tapped one.
        val images = detail.displayImages()
        if (images.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            CommentAttachmentImages(
                images = images,
                imageSize = 100.dp,
                onImageClick = { index -> onImageClick(images, index) }
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** 动态的浏览 / 点赞 / 收藏统计行。 */
@Composable
internal fun MomentActionsRow(detail: TopicDetail?) {
    // A missing detail or missing stats shows each count as 0.
    val stats = detail?.stats
    Text(
        text = "浏览 ${stats?.view_count ?: 0} · 点赞 ${stats?.like_count ?: 0} · 收藏 ${stats?.collect_count ?: 0}",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color(0xFF999999),
        fontSize = 12.sp
    )
    // The thick 8dp divider separates the stats line from the comment section below it.
    Divider(thickness = 8.dp, color = Color(0xFFF5F5F5))
}

/** 动态评论区标题「评论 N」。 */
@Composable
internal fun MomentCommentsHeader(count: Int) {
    Text(
        text = "评论 $count",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        color = Color.Black,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * 一条顶级评论及其回复。顶级评论的点赞状态由调用方给出（isLiked / likeCount / isLoading），
 * 回复的点赞在这里直接请求，成功后更新本地状态。
 */
@Composable
internal fun CommentItemComposable5(
    comment: CommentItem,
    onPreviewImages: (List<String>, Int) -> Unit,
    isHighlighted: Boolean,
    viewModel: TopicDetailViewModel,
    context: Context,
    repliesState: CommentRepliesState,
    coroutineScope: CoroutineScope,
    nicknameLookup: Map<String, String>,
    is_moments: Boolean,
    isLiked: Boolean,
    likeCount: Int,
    isLoading: Boolean,
    onLikeClick: () -> Unit,
    onReplyClick: () -> Unit
) {
    // rootId marks the top-level comment. Likes on it go through the caller, and every other id is
    // treated as a reply handled here.
    val rootId = comment.comment_id
    // These three maps hold like state, counts and in-flight flags for replies, keyed by reply
    // comment_id. They are remembered for this composable instance and start empty. They gain
    // entries only when a reply like request starts (busy) or succeeds (liked, counts).
    val replyLiked = remember { mutableStateMapOf<String, Boolean>() }
    val replyCounts = remember { mutableStateMapOf<String, Int>() }
    val replyBusy = remember { mutableStateMapOf<String, Boolean>() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isHighlighted) Color(0xFFFFF7F0) else Color.White)
            .padding(horizontal = 16.dp)
    ) {
        // Map plus Pair returns a new map with the root entry added or replaced, so the root's
        // like state always comes from the caller's isLiked and likeCount. Busy ids are the
        // replies whose flag is true, plus the root while isLoading is true.
        CommentItemThread(
            item = comment,
            likedCommentIds = replyLiked + (rootId to isLiked),
            commentLikeCounts = replyCounts + (rootId to likeCount),
            busyCommentIds = replyBusy.filterValues { it }.keys + if (isLoading) setOf(rootId) else emptySet(),
            onCommentLike = { target, liked, count ->
                if (target.comment_id == rootId) {
                    // The root's like is owned by the caller, which also supplies isLoading for
                    // it.
                    onLikeClick()
                } else if (replyBusy[target.comment_id] != true) {
                    // A reply with a request in flight is skipped by the check above, so repeated
                    // taps send at most one request per reply at a time.
                    val replyId = target.comment_id
                    // The reply is marked busy before the request, so the thread lists it as busy
                    // and the guard blocks further taps.
                    replyBusy[replyId] = true
                    // liked is the state before the tap, so true sends unlike and false sends
                    // like.
                    viewModel.likeComment(if (liked) "unlike" else "like", replyId) { success, msg ->
                        if (success) {
                            replyLiked[replyId] = !liked
                            // The count moves by one from the count passed in and never drops
                            // below zero. For example, liked true with count 0 gives -1, which is
                            // clamped to 0; liked false with count 4 gives 5.
                            replyCounts[replyId] = (count + if (liked) -1 else 1).coerceAtLeast(0)
                        } else {
                            // On failure the liked state and count stay unchanged. msg is shown
                            // when present; otherwise a default text is shown.
                            CustomToast.failure(context, msg ?: "点赞失败", 0)
                        }
                        // Busy is cleared after both success and failure, so the reply can be
                        // tapped again.
                        replyBusy[replyId] = false
                    }
                }
            },
            // 回复任意一条都挂在顶级评论下
            onReply = { _, _ -> onReplyClick() },
            commentNicknameLookup = nicknameLookup,
            extraReplies = repliesState.extraFor(rootId),
            isLoadingReplies = repliesState.isLoading(rootId),
            onLoadMoreReplies = if (repliesState.shouldShowLoadMore(comment)) {
                // The load-more action is only built when repliesState says more replies can be
                // shown for this comment; otherwise null is passed.
                LoadMoreRepliesAction(coroutineScope, repliesState, comment)
            } else {
                null
            }
        )
        // Rows in moments mode get no divider; the other mode separates rows with a 1dp line.
        if (!is_moments) {
            Divider(thickness = 1.dp, color = Color(0xFFF5F5F5))
        }
    }
}

/** 动态详情底部栏：评论入口与点赞 / 评论 / 收藏 / 分享。 */
@Composable
internal fun MomentDetailBottomBar(
    modifier: Modifier = Modifier,
    bottomInset: Dp,
    isLiked: Boolean,
    likeCount: Int,
    commentCount: Int,
    isCollected: Boolean,
    collectCount: Int,
    onLike: () -> Unit,
    onCollect: () -> Unit,
    onComment: () -> Unit,
    onShare: () -> Unit
) {
    // bottomInset is added to the row's bottom padding, so the buttons clear the inset the caller
    // passes in.
    Surface(modifier = modifier.fillMaxWidth(), shadowElevation = 8.dp, color = Color.White) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp + bottomInset),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The grey pill takes all remaining width through weight. Both the pill and the 评论
            // count open the comment input through onComment.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(Color(0xFFF5F5F5), RoundedCornerShape(18.dp))
                    .clickable(onClick = onComment)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text("说点什么...", color = Color(0xFF999999), fontSize = 14.sp)
            }
            // Labels flip with state and show counts exactly as passed; nothing is incremented
            // locally on tap.
            Text(
                "${if (isLiked) "已赞" else "点赞"} $likeCount",
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 12.dp).clickable(onClick = onLike)
            )
            Text("评论 $commentCount", fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp).clickable(onClick = onComment))
            Text(
                "${if (isCollected) "已收藏" else "收藏"} $collectCount",
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 12.dp).clickable(onClick = onCollect)
            )
            Text("分享", fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp).clickable(onClick = onShare))
        }
    }
}

/**
 * 评论输入栏：文本（或按住说话的语音输入）、已上传的图片（点开预览、可移除）、选图与发送。发送成功后清空输入并收起。
 * 图片上传中不能发送。
 */
@Composable
internal fun CommentInputBar(
    navBarBottomInset: Float,
    commentImages: SnapshotStateList<String>,
    commentImagePreviewState: FeedImagePreviewState,
    onDismiss: () -> Unit,
    commentText: MutableState<String>,
    showVoiceInput: MutableState<Boolean>,
    uploadingCommentImages: MutableState<List<Uri>>,
    context: Context,
    commentImagePickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<@JvmWildcard Uri>>,
    viewModel: TopicDetailViewModel,
    contentId: String,
    replyToCommentId: MutableState<String>,
    replyToCommentName: MutableState<String?>,
    isSubmitting: Boolean
) {
    // The permission requester, recorder and scope are handed together to the voice pointer
    // handler below.
    val permissionRequester = rememberRuntimePermissionRequester()
    val voiceRecorder = remember { AsrVoiceRecorder(context) }
    // DisposableEffect, keyed on the single remembered recorder, calls cleanup() when the bar
    // leaves composition.
    DisposableEffect(voiceRecorder) { onDispose { voiceRecorder.cleanup() } }
    val voiceScope = rememberCoroutineScope()
    // Both flags are passed to the pointer handler and are read by the hold button's label below.
    val isRecordingVoice = remember { mutableStateOf(false) }
    val isRecognizingVoice = remember { mutableStateOf(false) }
    // navBarBottomInset arrives as a Float and is converted to dp here before being added to the
    // bottom padding.
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp + navBarBottomInset.dp)) {
        // pointerInput below is keyed on Unit, so its handler is installed once and is not
        // restarted on recomposition. It receives the MutableState holders rather than their
        // values, so it still reads and writes the current state.
        if (showVoiceInput.value) {
            // 按住说话，松开后识别成文字追加到输入框
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(Color(0xFFF5F5F5), RoundedCornerShape(22.dp))
                    .pointerInput(Unit, VoiceInputPointerHandler(context, permissionRequester, voiceRecorder, voiceScope, isRecognizingVoice, isRecordingVoice, commentText, showVoiceInput)),
                contentAlignment = Alignment.Center
            ) {
                // The label shows recognition first, then recording, then the idle prompt.
                Text(if (isRecognizingVoice.value) "识别中..." else if (isRecordingVoice.value) "松开结束" else "按住说话", color = Color(0xFF666666), fontSize = 14.sp)
            }
        } else {
            // CommentInputFieldContent returns a composable that is invoked immediately; when
            // replying, the reply target name is handed to it.
            CommentInputFieldContent(
                input = commentText.value,
                onInputChange = { commentText.value = it },
                replyToName = replyToCommentName.value
            )()
        }
        if (commentImages.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // toList copies the snapshot list, so both the thumbnail row and the preview get a
                // plain list.
                CommentAttachmentImages(
                    images = commentImages.toList(),
                    modifier = Modifier.weight(1f),
                    imageSize = 56.dp,
                    onImageClick = { index -> commentImagePreviewState.open(commentImages.toList(), index) }
                )
                // Clears all attached images with one tap.
                Text(
                    "清除图片",
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 8.dp).clickable { commentImages.clear() }
                )
            }
        }
        // Any Uri still in uploadingCommentImages counts as uploading, which disables both the
        // picker and send.
        val uploading = uploadingCommentImages.value.isNotEmpty()
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (uploading) "图片上传中..." else "图片",
                color = Color(0xFF666666),
                fontSize = 14.sp,
                modifier = Modifier.clickable(enabled = !uploading) { commentImagePickerLauncher.launch("image/*") }
            )
            // Switches between the text field and the hold-to-talk button; commentText keeps its
            // content in both modes.
            Text(
                if (showVoiceInput.value) "键盘" else "语音",
                color = Color(0xFF666666),
                fontSize = 14.sp,
                modifier = Modifier.clickable { showVoiceInput.value = !showVoiceInput.value }
            )
            Spacer(Modifier.weight(1f))
            // Send is disabled while a submit is in progress or images are uploading, and the grey
            // color reflects that.
            Text(
                "发送",
                color = if (isSubmitting || uploading) Color(0xFFBBBBBB) else GalaAccent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(enabled = !isSubmitting && !uploading) {
                    // The current text, a copy of the image list and replyToCommentId (as
                    // parentCommentId) are sent.
                    viewModel.createTopicComment(
                        topicId = contentId,
                        content = commentText.value,
                        images = commentImages.toList(),
                        parentCommentId = replyToCommentId.value
                    ) {
                        // This runs as the completion callback of createTopicComment. The reset
                        // happens before onDismiss, so the next open starts empty and in text
                        // mode.
                        commentText.value = ""
                        commentImages.clear()
                        showVoiceInput.value = false
                        onDismiss()
                    }
                }
            )
        }
    }
}
