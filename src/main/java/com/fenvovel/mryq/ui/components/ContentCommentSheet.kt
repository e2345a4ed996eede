/*
 * Builds the comment bottom sheet. CommentSheetDialog supplies the dimmed full-screen dialog and
 * the rounded panel, and ContentCommentSheet fills it with a header, a paged list and an input
 * bar. ContentCommentSheetContent is a thin adapter onto ContentCommentSheet for another set of
 * parameter names. All data, paging flags and input text belong to the caller and return to it
 * through callbacks; the sheet only remembers a coroutine scope and a nickname map built from the
 * loaded comments. Paging is driven by the list footer: composing it while more pages exist calls
 * onLoadMore, and the caller answers by growing the list.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenvovel.mryq.model.CommentItem

/**
 * Accent colour for the spinners, the cancel-reply link and the send button.
 */
private val SheetAccent = Color(0xFFFD6D03)

/**
 * Bottom sheet frame for comments: a dimmed backdrop and a rounded panel at the bottom. While
 * allowDismiss is false (a send in flight) neither the backdrop, back press nor the callers can
 * close it. Callers name the parameters onDismiss/onDismissRequest and allowDismiss/visible.
 */
@Composable
fun CommentSheetDialog(
    onDismiss: () -> Unit = {},
    allowDismiss: Boolean = true,
    onDismissRequest: () -> Unit = onDismiss,
    visible: Boolean = allowDismiss,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The gate reads visible, which defaults to allowDismiss, so either name can block dismissal.
    // When both are passed, visible is the one that counts.
    val canDismiss = visible
    // One lambda serves both the platform dismiss (back press, outside touch) and the backdrop
    // tap, so both obey the same gate.
    val dismiss = { if (canDismiss) onDismissRequest() }
    // Platform default width is turned off so the backdrop spans the whole screen.
    // decorFitsSystemWindows is off so content reaches under the system bars, and the keyboard and
    // navigation bar are handled by the paddings below.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The backdrop tap has no indication, so no ripple flashes over the dim layer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = dismiss,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The panel takes 75% of the screen height, and imePadding raises its content when the
            // keyboard opens.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.75f)
                    .imePadding(),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                color = Color.White,
            ) {
                // navigationBarsPadding keeps the input bar above the system navigation bar.
                Column(modifier = Modifier.fillMaxSize().navigationBarsPadding(), content = content)
            }
        }
    }
}

/**
 * Comment list with its header and input bar, over state owned by the caller. Each parameter has
 * the other names callers use for it further down; each of those defaults to the first name.
 */
@Composable
fun ContentCommentSheet(
    comments: List<CommentItem> = emptyList(),
    likedCommentIds: Map<String, Boolean> = emptyMap(),
    commentLikeCounts: Map<String, Int> = emptyMap(),
    busyCommentIds: Set<String> = emptySet(),
    commentText: String = "",
    onCommentTextChange: (String) -> Unit = {},
    commentTotal: Int? = null,
    isLoadingComments: Boolean = false,
    isLoadingMoreComments: Boolean = false,
    hasMoreComments: Boolean = false,
    isSendingComment: Boolean = false,
    onClose: () -> Unit = {},
    onToggleCommentLike: (String, Boolean, Int) -> Unit = { _, _, _ -> },
    onLoadMoreComments: () -> Unit = {},
    onSendComment: () -> Unit = {},
    replyToCommentName: String? = null,
    onReply: (String, String?) -> Unit = { _, _ -> },
    onClearReply: () -> Unit = {},
    commentRepliesState: CommentRepliesState? = null,
    highlightCommentId: String? = null,
    appearance: CommentSheetAppearance = CommentSheetAppearance.Default,
    disableActions: Boolean = false,
    total: Int? = commentTotal,
    totalCount: Int? = total,
    textCount: Int? = totalCount,
    commentList: List<CommentItem> = comments,
    isLoading: Boolean = isLoadingComments,
    isLoadingMore: Boolean = isLoadingMoreComments,
    hasMore: Boolean = hasMoreComments,
    likedMap: Map<String, Boolean> = likedCommentIds,
    likeCounts: Map<String, Int> = commentLikeCounts,
    busySet: Set<String> = busyCommentIds,
    busyIds: Set<String> = busySet,
    isSending: Boolean = isSendingComment,
    onDismiss: () -> Unit = onClose,
    onToggleLike: (String, Boolean, Int) -> Unit = onToggleCommentLike,
    onLikeComment: (String, Boolean, Int) -> Unit = onToggleLike,
    onLike: (String, Boolean, Int) -> Unit = onLikeComment,
    onLoadMore: () -> Unit = onLoadMoreComments,
    onSend: () -> Unit = onSendComment,
    replyToName: String? = replyToCommentName,
    onReplyClick: (String, String?) -> Unit = onReply,
    onCancelReply: () -> Unit = onClearReply,
    repliesState: CommentRepliesState? = commentRepliesState,
    replyRepliesState: CommentRepliesState? = repliesState,
) {
    // Only the last name in each chain reaches the body: commentList, likedMap, likeCounts,
    // busyIds, onLike and the rest. Each of those defaults back to the first name.
    val shownComments = commentList
    // This scope is handed to the item content for reply page loads, and it is cancelled when the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Names of every loaded comment and reply, so a reply can say whom it answers.
    val extraSnapshot = replyRepliesState?.extraReplies
    // The map is rebuilt only when the list or the extra-reply snapshot changes. It reads
    // extraReplies as a map of lists and flattens every loaded page. A repeated comment_id keeps
    // the name of its last occurrence.
    val nicknameLookup = remember(shownComments, extraSnapshot) {
        (shownComments + shownComments.flatMap { it.replies.orEmpty() } + extraSnapshot.orEmpty().values.flatten())
            .associate { it.comment_id to it.displayName() }
    }
    // Likes and replies are dropped while disableActions is set, but closing and paging stay
    // active.
    val itemContent = ContentCommentSheetItemContent(
        items = shownComments,
        highlightCommentId = highlightCommentId,
        appearance = appearance,
        likedCommentIds = likedMap,
        commentLikeCounts = likeCounts,
        busyCommentIds = busyIds,
        onCommentLike = { item, liked, count -> if (!disableActions) onLike(item.comment_id, liked, count) },
        comments = shownComments,
        onReply = { item, name -> if (!disableActions) onReplyClick(item.comment_id, name) },
        commentNicknameLookup = nicknameLookup,
        extraRepliesSnapshot = extraSnapshot,
        repliesState = replyRepliesState,
        coroutineScope = scope,
    )
    Column(modifier = Modifier.fillMaxSize()) {
        // Header: title with the total, and a close button.
        Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
            val title = appearance.titlePrefix ?: "评论"
            // The shown count uses textCount, which defaults through totalCount and total to
            // commentTotal. If all of them are null it counts the loaded roots, so 20 loaded
            // comments with no total read "评论 20".
            val count = textCount ?: shownComments.size
            Text(
                text = if (appearance.showTotalCount) "$title $count" else title,
                color = Color(0xFF1A1A1A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "关闭",
                tint = Color(0xFF666666),
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp)
                    .size(22.dp)
                    .clickable(onClick = onDismiss),
            )
        }
        HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The spinner replaces only an empty list, so a reload with comments already shown
            // keeps them on screen.
            when {
                isLoading && shownComments.isEmpty() -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = SheetAccent,
                )
                shownComments.isEmpty() -> CommentEmptyState(
                    modifier = Modifier.align(Alignment.Center),
                    message = "暂无评论，快来抢沙发吧",
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                ) {
                    // Items are keyed by comment_id, so ids must be unique within the list because
                    // LazyColumn rejects a repeated key.
                    items(count = shownComments.size, key = { index -> shownComments[index].comment_id }) { index ->
                        itemContent(this, index)
                    }
                    item(key = "comment_sheet_footer") {
                        // The footer composes only when scrolled into view, which asks for the
                        // next page.
                        if (hasMore) {
                            // The effect is keyed on the list size, so it runs again after each
                            // page grows the list. A footer still in view therefore keeps fetching
                            // until hasMore turns false.
                            LaunchedEffect(shownComments.size) {
                                // isLoadingMore is read when the effect starts, so no second
                                // request is made while one is already running.
                                if (!isLoadingMore) onLoadMore()
                            }
                        }
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                            // A spinner shows first, then a tappable "加载更多" for manual paging,
                            // then the end text once no more pages exist.
                            when {
                                isLoadingMore -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = SheetAccent)
                                hasMore -> Text("加载更多", color = Color(0xFF999999), fontSize = 13.sp, modifier = Modifier.clickable(onClick = onLoadMore))
                                else -> Text("没有更多了", color = Color(0xFFBBBBBB), fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
        // While replying, the hint names the target; otherwise the appearance supplies the hint.
        // disableActions also turns off the field and the send button.
        CommentSheetInputBar(
            text = commentText,
            onTextChange = onCommentTextChange,
            placeholder = if (!replyToName.isNullOrBlank()) "回复 $replyToName" else appearance.inputPlaceholder,
            isSending = isSending,
            enabled = !disableActions,
            replyToName = replyToName,
            onCancelReply = onCancelReply,
            onSend = onSend,
        )
    }
}

/**
 * Comment sheet body for callers that keep their input under the names commentInput /
 * onCommentInputChange and toggle likes by id only.
 */
@Composable
fun ContentCommentSheetContent(
    comments: List<CommentItem>,
    commentTotal: Int?,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    commentInput: String,
    onCommentInputChange: (String) -> Unit,
    isSending: Boolean,
    replyToCommentName: String?,
    onClearReplyTo: () -> Unit,
    likedCommentIds: Map<String, Boolean>,
    commentLikeCounts: Map<String, Int>,
    busyCommentIds: Set<String>,
    commentRepliesState: CommentRepliesState?,
    onLoadMore: () -> Unit,
    onToggleLike: (String) -> Unit,
    onPrepareReply: (String, String?) -> Unit,
    onSendComment: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    // Likes are reduced to the comment id alone; the liked state and count that the sheet passes
    // are dropped here.
    ContentCommentSheet(
        comments = comments,
        commentTotal = commentTotal,
        isLoadingComments = isLoading,
        isLoadingMoreComments = isLoadingMore,
        hasMoreComments = hasMore,
        commentText = commentInput,
        onCommentTextChange = onCommentInputChange,
        isSendingComment = isSending,
        replyToCommentName = replyToCommentName,
        onClearReply = onClearReplyTo,
        likedCommentIds = likedCommentIds,
        commentLikeCounts = commentLikeCounts,
        busyCommentIds = busyCommentIds,
        commentRepliesState = commentRepliesState,
        onLoadMoreComments = onLoadMore,
        onToggleCommentLike = { commentId, _, _ -> onToggleLike(commentId) },
        onReply = onPrepareReply,
        onSendComment = onSendComment,
        onClose = onDismiss,
    )
}

/** Input row under the list: optional "回复 xxx" banner, a text field and the send button. */
@Composable
private fun CommentSheetInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    placeholder: String,
    isSending: Boolean,
    enabled: Boolean,
    replyToName: String?,
    onCancelReply: () -> Unit,
    onSend: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
        // The reply banner and its cancel link show only while a non-blank name is set.
        if (!replyToName.isNullOrBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("回复 $replyToName", color = Color(0xFF999999), fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text("取消", color = SheetAccent, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onCancelReply))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 38.dp)
                    .background(Color(0xFFF5F5F5), RoundedCornerShape(19.dp))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is a plain Text drawn under the field in the same Box, and it is
                // visible only while the text is empty.
                if (text.isEmpty()) Text(placeholder, color = Color(0xFFBBBBBB), fontSize = 14.sp)
                // Input is locked while a send runs or while actions are disabled. At most 4 lines
                // are visible before the field scrolls.
                BasicTextField(
                    value = text,
                    onValueChange = onTextChange,
                    enabled = enabled && !isSending,
                    textStyle = TextStyle(color = Color(0xFF1A1A1A), fontSize = 14.sp),
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.width(10.dp))
            // Whitespace-only text cannot be sent, so "  " leaves the button faded and inert.
            val canSend = enabled && !isSending && text.isNotBlank()
            Box(
                modifier = Modifier
                    .height(36.dp)
                    .background(if (canSend) SheetAccent else SheetAccent.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
                    .clickable(enabled = canSend, onClick = onSend)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While sending, a spinner replaces the label, and the button stays disabled
                // through canSend.
                if (isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                } else {
                    Text("发送", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}
