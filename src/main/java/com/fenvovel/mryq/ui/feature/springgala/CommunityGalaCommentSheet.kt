/*
 * Builds a comment sheet on CommentSheetDialog from caller-held state only. It contains a header
 * with share, count and close, a LazyColumn of comment rows with a footer, an optional
 * cancel-reply link, and an input row with a send action. Each row is drawn by invoking the
 * function that CommentItemContent returns, with the item scope and index. A nickname map built
 * from top-level comments and their replies is passed along so reply rows can name their target.
 * Every user action goes straight to a callback, and nothing is changed locally.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.CommentSheetDialog
import com.fenvovel.mryq.ui.components.displayName
import com.fenvovel.mryq.ui.feature.video.CommentItemContent
import com.fenvovel.mryq.ui.feature.video.CommentItemContentTypeAt
import com.fenvovel.mryq.ui.feature.video.CommentItemDefaultKey
import com.fenvovel.mryq.ui.feature.video.CommunityGalaCommentInput

/**
 * 社区春晚 / 短视频页的评论弹层：标题带总数，评论列表（回复、点赞、加载更多），底部输入框，左上角分享。
 * 评论行与输入框是 video 包里的 [CommentItemContent] 与 [CommunityGalaCommentInput]。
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
    // 评论与回复的 id -> 昵称，回复行据此显示「回复 某某」
    val nicknameLookup = remember(comments) {
        (comments + comments.flatMap { it.replies.orEmpty() }).associate { it.comment_id to it.displayName() }
    }
    // allowDismiss is false while sending. The header's close text at the end still calls
    // onDismiss directly.
    CommentSheetDialog(onDismiss = onDismiss, allowDismiss = !isSending) {
        // The three header texts share one 48dp box and are placed by alignment at start, center
        // and end.
        Box(modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text(
                text = "分享",
                color = Color(0xFF666666),
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onShare).padding(horizontal = 16.dp)
            )
            // The count comes from the caller, not comments.size, so it can exceed the rows loaded
            // so far. For example, 35 can be shown with 20 rows.
            Text(text = "评论 $commentCount", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
            Text(
                text = "关闭",
                color = Color(0xFF666666),
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterEnd).clickable(onClick = onDismiss).padding(horizontal = 16.dp)
            )
        }
        // weight(1f) lets the list take the height between the header and the input row.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            // CommentItemContent returns an item-scope function, which is invoked here with `this`
            // and the index. A null reply name is replaced by "用户" before onReply is called.
            items(comments.size, contentType = CommentItemContentTypeAt(CommentItemDefaultKey, comments)) { index ->
                CommentItemContent(
                    comments, highlightCommentId, likedCommentIds, commentLikeCounts, busyCommentIds,
                    onLikeComment, { commentId, name -> onReply(commentId, name ?: "用户") }, repliesState, nicknameLookup
                )(this, index)
            }
            // The footer is always the last list item, below every comment row.
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    // A spinner beats the load-more link, and the link beats the empty hint. When
                    // nothing is loading, hasMore is false and comments exist, the footer is an
                    // empty box.
                    when {
                        isLoading || isLoadingMore -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        // More pages load only when this text is tapped. Scrolling to the end does
                        // not trigger a load.
                        hasMore -> Text("加载更多", color = Color(0xFF999999), fontSize = 13.sp, modifier = Modifier.clickable(onClick = onLoadMore))
                        comments.isEmpty() -> Text("暂无评论，快来抢沙发吧", color = Color(0xFF999999), fontSize = 13.sp)
                    }
                }
            }
        }
        // A blank replyToName counts as no reply target, the same rule the placeholder uses.
        if (!replyToName.isNullOrBlank()) {
            Text(
                text = "取消回复",
                color = Color(0xFFFF7E00),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp).clickable(onClick = onCancelReply)
            )
        }
        Row(modifier = Modifier.fillMaxWidth().padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) {
                // The input takes all the row width not used by the send text.
                CommunityGalaCommentInput(input = commentText, onInputChange = onCommentTextChange, replyToName = replyToName)
            }
            // While sending, the send text turns grey and stops taking clicks, so onSubmit can't
            // fire twice for one send.
            Text(
                text = "发送",
                color = if (isSending) Color(0xFFBBBBBB) else Color(0xFFFF7E00),
                fontSize = 15.sp,
                modifier = Modifier.clickable(enabled = !isSending, onClick = onSubmit)
            )
        }
    }
}

/** 评论输入框的占位文字：回复某人时显示“回复 xx”。 */
@Composable
internal fun CommentInputPlaceholder(replyToName: String?) {
    // A null or blank name gives the generic hint. Otherwise the hint names the person being
    // replied to.
    Text(
        text = if (!replyToName.isNullOrBlank()) "回复 $replyToName" else "说点什么...",
        color = Color(0xFF999999),
        fontSize = 14.sp
    )
}
