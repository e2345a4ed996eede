package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.CommentSheetDialog
import com.fenvovel.mryq.ui.components.ContentCommentSheet

/**
 * 社区春晚 / 短视频页的评论弹层：标题带总数，评论列表（回复、点赞、加载更多），底部输入框，左上角分享。
 * 状态都由调用方持有；发送中（isSending）不能关闭。
 */
@Composable
fun CommunityGalaCommentSheet(
    commentCount: Int,
    comments: List<CommentItem>,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    likedCommentIds: Map<String, Boolean>,
    commentLikeCounts: Map<String, Int>,
    busyCommentIds: Set<String>,
    replyToName: String?,
    commentText: String,
    isSending: Boolean,
    onCommentTextChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onReply: (String, String) -> Unit,
    onCancelReply: () -> Unit,
    onLikeComment: (String, Boolean, Int) -> Unit,
    onLoadMore: () -> Unit,
    onSubmit: () -> Unit,
    repliesState: CommentRepliesState,
    highlightCommentId: String?,
) {
    CommentSheetDialog(onDismiss = onDismiss, allowDismiss = !isSending) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            ContentCommentSheet(
                comments = comments,
                likedCommentIds = likedCommentIds,
                commentLikeCounts = commentLikeCounts,
                busyCommentIds = busyCommentIds,
                commentText = commentText,
                onCommentTextChange = onCommentTextChange,
                commentTotal = commentCount,
                isLoadingComments = isLoading,
                isLoadingMoreComments = isLoadingMore,
                hasMoreComments = hasMore,
                isSendingComment = isSending,
                onClose = onDismiss,
                onToggleCommentLike = onLikeComment,
                onLoadMoreComments = onLoadMore,
                onSendComment = onSubmit,
                replyToCommentName = replyToName,
                onReply = { commentId, name -> onReply(commentId, name ?: "用户") },
                onClearReply = onCancelReply,
                commentRepliesState = repliesState,
                highlightCommentId = highlightCommentId,
            )
            // 分享入口与标题栏同高，放在左侧（右侧是关闭）
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .height(48.dp)
                    .clickable(onClick = onShare)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "分享", color = Color(0xFF666666), fontSize = 14.sp)
            }
        }
    }
}

/** 评论输入框的占位文字：回复某人时显示“回复 xx”。 */
@Composable
internal fun CommentInputPlaceholder(replyToName: String?) {
    Text(
        text = if (!replyToName.isNullOrBlank()) "回复 $replyToName" else "说点什么...",
        color = Color(0xFF999999),
        fontSize = 14.sp
    )
}
