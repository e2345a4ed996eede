/*
 * Renders comment threads through one shared row that shows a comment's avatar, name, an optional
 * "回复 name：" prefix, images, relative time, a reply link and a like button. The thread,
 * reply-block and activity-list composables all draw their comments through that row. Like state
 * comes from caller-owned maps keyed by comment_id, which collectCommentLikeState seeds. When an
 * id is missing from those maps, the row falls back to the item's is_liked and like_count. Taps go
 * back out through callbacks, so nothing here holds like state of its own.
 * CommentItemThreadWithReplies turns a CommentRepliesState into the plain parameters of
 * CommentItemThread, and buildOptimisticComment builds the local item shown before a send
 * finishes.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.utils.DateUtils
import kotlinx.coroutines.launch

/**
 * Colours shared by the rows: names and the reply link, body text, timestamps and idle like
 * counts, and the liked count.
 */
private val CommentNameColor = Color(0xFF666666)
private val CommentTextColor = Color(0xFF1A1A1A)
private val CommentMetaColor = Color(0xFF999999)
private val CommentLikedColor = Color(0xFFFF5A4F)

/** Display name of a comment's author: nickname, then user name, then a placeholder. */
internal fun CommentItem.displayName(): String =
    nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: user_name?.trim()?.takeIf { it.isNotBlank() }
        ?: "用户"

/**
 * Like state of every comment in the list and of their inline replies: id to liked (a null
 * is_liked counts as false) and id to like count.
 */
fun collectCommentLikeState(comments: List<CommentItem>): Pair<Map<String, Boolean>, Map<String, Int>> {
    // Only one level of nesting is read: the roots plus their inline replies. Replies held inside
    // those replies are not collected.
    val all = comments + comments.flatMap { it.replies.orEmpty() }
    // associate keeps the last entry for a repeated comment_id, so an inline reply that repeats a
    // root's id overrides the root's values. Negative counts are stored as 0, so a like_count of
    // -1 becomes 0.
    return all.associate { it.comment_id to (it.is_liked == true) } to
        all.associate { it.comment_id to it.like_count.coerceAtLeast(0) }
}

/** Receiver form of [collectCommentLikeState]. */
@JvmName("collectCommentLikeStateOfList")
fun List<CommentItem>.collectCommentLikeState(): Pair<Map<String, Boolean>, Map<String, Int>> =
    collectCommentLikeState(this)

/**
 * Local comment shown at once while the real one is being sent. A reply carries the id of the
 * comment it answers as its parent.
 */
fun buildOptimisticComment(
    text: String,
    isReply: Boolean,
    replyToCommentId: String?,
    replyToCommentName: String?,
): CommentItem {
    // The parent id is passed only for a reply. A top-level comment gets null even when a reply
    // target id is still set.
    val local = buildLocalCommentItem(text, if (isReply) replyToCommentId else null)
    // The title carries the name being answered only for a reply with a non-blank name. Otherwise
    // the local item is returned unchanged.
    return if (isReply && !replyToCommentName.isNullOrBlank()) local.copy(title = replyToCommentName) else local
}

/** Comment images in a row of square thumbnails. */
@Composable
fun CommentAttachmentImages(
    images: List<String>?,
    modifier: Modifier = Modifier,
    imageSize: Dp = 80.dp,
    onImageClick: ((Int) -> Unit)? = null,
) {
    // The index handed to onImageClick is the position in this filtered list, not in images. For
    // ["a", "", "b"], tapping b reports 1.
    val list = images.orEmpty().filter { it.isNotBlank() }
    // With no usable URL nothing is emitted, not even an empty Row, so callers need no check of
    // their own.
    if (list.isEmpty()) return
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        list.forEachIndexed { index, url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .size(imageSize)
                    .clip(RoundedCornerShape(6.dp))
                    .then(if (onImageClick != null) Modifier.clickable { onImageClick(index) } else Modifier),
                contentScale = ContentScale.Crop,
                placeholder = painterResource(R.drawable.dynamic_img),
                error = painterResource(R.drawable.dynamic_img),
            )
        }
    }
}

/** Heart icon with the count; tapping is off while a like request runs. */
@Composable
private fun CommentLikeButton(isLiked: Boolean, likeCount: Int, isLiking: Boolean, onLike: () -> Unit) {
    // Taps are ignored while a like request for this comment is running.
    Row(
        modifier = Modifier.clickable(enabled = !isLiking, onClick = onLike),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(if (isLiked) R.drawable.is_liked_sel else R.drawable.is_liked),
            contentDescription = if (isLiked) "取消点赞" else "点赞",
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(3.dp))
        // The shown count is clamped to zero, so a negative count displays as 0.
        Text(
            text = likeCount.coerceAtLeast(0).toString(),
            color = if (isLiked) CommentLikedColor else CommentMetaColor,
            fontSize = 12.sp,
        )
    }
}

/**
 * One comment row: avatar, name, text, images, time, reply and like. A reply row is indented and
 * smaller, and names the comment it answers when the nickname lookup knows it.
 */
@Composable
private fun CommentRow(
    item: CommentItem,
    isLiked: Boolean,
    likeCount: Int,
    isLiking: Boolean,
    onLike: () -> Unit,
    onReply: (() -> Unit)?,
    isReply: Boolean,
    replyToName: String?,
) {
    // Reply rows use a 24dp avatar and start 46dp in. That is the root's 36dp avatar plus the 10dp
    // spacer, so a reply's avatar lines up under its parent's text column.
    val avatarSize = if (isReply) 24.dp else 36.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (isReply) 46.dp else 0.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FeedAvatarImage(
            url = item.user_avatar,
            modifier = Modifier.size(avatarSize).clip(CircleShape),
            size = avatarSize,
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = item.displayName(), color = CommentNameColor, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            // When onReply is set, both the body text and the "回复" link call it. With a null
            // onReply the text is not clickable.
            Text(
                text = if (!replyToName.isNullOrBlank()) "回复 $replyToName：${item.content}" else item.content,
                color = CommentTextColor,
                fontSize = if (isReply) 14.sp else 15.sp,
                lineHeight = 21.sp,
                modifier = if (onReply != null) Modifier.clickable(onClick = onReply) else Modifier,
            )
            if (!item.images.isNullOrEmpty()) {
                Spacer(Modifier.height(6.dp))
                // No click handler is passed, so thumbnails inside a row cannot be tapped.
                CommentAttachmentImages(images = item.images, imageSize = 72.dp)
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = DateUtils.formatRelativeTime(item.created_at), color = CommentMetaColor, fontSize = 12.sp)
                if (onReply != null) {
                    Spacer(Modifier.width(14.dp))
                    Text(
                        text = "回复",
                        color = CommentNameColor,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable(onClick = onReply),
                    )
                }
                // The weighted spacer takes the leftover width, which pushes the like button to
                // the row's end.
                Spacer(Modifier.weight(1f))
                CommentLikeButton(isLiked, likeCount, isLiking, onLike)
            }
        }
    }
}

/** "展开更多回复" link, or a small spinner while replies load. */
@Composable
private fun LoadMoreRepliesRow(isLoading: Boolean, remaining: Int?, onLoadMore: (() -> Unit)?) {
    // Nothing is drawn when idle with no action, so a thread without more replies keeps no space
    // for this row.
    if (!isLoading && onLoadMore == null) return
    Row(
        modifier = Modifier.padding(start = 46.dp, top = 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading takes priority over the link, so the link cannot be tapped again while a load
        // runs.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp, color = CommentMetaColor)
            Spacer(Modifier.width(6.dp))
            Text("加载中...", color = CommentMetaColor, fontSize = 12.sp)
        } else if (onLoadMore != null) {
            // With remaining 3 the text reads "展开3条回复". A null or zero remaining falls back to
            // "展开更多回复".
            Text(
                text = if (remaining != null && remaining > 0) "展开${remaining}条回复" else "展开更多回复",
                color = Color(0xFF4A6FA5),
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onLoadMore),
            )
        }
    }
}

/**
 * A root comment with its inline replies and the replies loaded later. Local like state wins over
 * the server fields.
 */
@Composable
fun CommentItemThread(
    item: CommentItem,
    likedCommentIds: Map<String, Boolean>,
    commentLikeCounts: Map<String, Int>,
    busyCommentIds: Set<String>,
    onCommentLike: (CommentItem, Boolean, Int) -> Unit,
    onReply: (CommentItem, String) -> Unit,
    isReply: Boolean = false,
    commentNicknameLookup: Map<String, String> = emptyMap(),
    extraReplies: List<CommentItem> = emptyList(),
    isLoadingReplies: Boolean = false,
    onLoadMoreReplies: (() -> Unit)? = null,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A refreshed first page of replies can repeat the inline ones; each reply shows once.
        val rows = listOf(item) + if (isReply) emptyList() else (item.replies.orEmpty() + extraReplies).distinctBy { it.comment_id }
        // Index 0 is always the thread's own item. Every later row is treated as a reply and gets
        // the small, indented layout.
        rows.forEachIndexed { index, row ->
            val liked = likedCommentIds[row.comment_id] ?: (row.is_liked == true)
            // Map entries win over server fields, so a toggle recorded in the maps shows before
            // the list is reloaded.
            val count = commentLikeCounts[row.comment_id] ?: row.like_count
            val rowIsReply = isReply || index > 0
            // onLike passes the liked state and count as currently shown, before any toggle.
            // CommentRepliesBlock instead passes the state after the tap.
            CommentRow(
                item = row,
                isLiked = liked,
                likeCount = count,
                isLiking = row.comment_id in busyCommentIds,
                onLike = { onCommentLike(row, liked, count) },
                onReply = { onReply(row, row.displayName()) },
                isReply = rowIsReply,
                replyToName = if (rowIsReply) {
                    // Replies to the root itself show no prefix. Only a reply to another reply
                    // names the comment it answers, and an id missing from the lookup gives no
                    // prefix.
                    row.parent_comment_id?.takeIf { it != item.comment_id }?.let { commentNicknameLookup[it] }
                } else {
                    null
                },
            )
        }
        // remaining is always null here, so the link uses the generic text. A thread drawn as a
        // reply (isReply) gets no link at all.
        if (!isReply) LoadMoreRepliesRow(isLoadingReplies, null, onLoadMoreReplies)
    }
}

/**
 * [CommentItemThread] fed by a [CommentRepliesState]: its extra replies, loading flag and "load
 * more" action. Callers name the comment item or comment.
 */
@Composable
fun CommentItemThreadWithReplies(
    likedCommentIds: Map<String, Boolean>,
    commentLikeCounts: Map<String, Int>,
    busyCommentIds: Set<String>,
    onCommentLike: (String, Boolean, Int) -> Unit,
    onReply: (String, String) -> Unit,
    repliesState: CommentRepliesState,
    commentNicknameLookup: Map<String, String> = emptyMap(),
    item: CommentItem? = null,
    comment: CommentItem? = item,
) {
    // item feeds the default of comment, so passing either one works. With both null, nothing is
    // composed.
    val root = comment ?: return
    // The scope is tied to this composition, so a page load still running is cancelled when the
    // thread leaves composition.
    val scope = rememberCoroutineScope()
    CommentItemThread(
        item = root,
        likedCommentIds = likedCommentIds,
        commentLikeCounts = commentLikeCounts,
        busyCommentIds = busyCommentIds,
        onCommentLike = { target, liked, count -> onCommentLike(target.comment_id, liked, count) },
        onReply = { target, name -> onReply(target.comment_id, name) },
        commentNicknameLookup = commentNicknameLookup,
        extraReplies = repliesState.extraFor(root.comment_id),
        isLoadingReplies = repliesState.isLoading(root.comment_id),
        onLoadMoreReplies = if (repliesState.shouldShowLoadMore(root)) {
            { scope.launch { repliesState.loadNextPage(root) } }
        } else {
            // No action is passed when the state reports nothing to show, and LoadMoreRepliesRow
            // then hides unless a load is running.
            null
        },
    )
}

/**
 * Replies under a comment: the preview replies, then those loaded later, then a "load more" link.
 * Reply image attachment is not offered here; its parameters are accepted and left unused.
 */
@Composable
fun CommentRepliesBlock(
    replyCount: Int?,
    extraReplies: List<CommentItem>,
    onLoadMore: (() -> Unit)?,
    commentId: String = "",
    comment_id: String = commentId,
    bestReplies: List<CommentItem> = emptyList(),
    initialReplies: List<CommentItem> = bestReplies,
    loadingMore: Boolean = false,
    isLoading: Boolean = loadingMore,
    likedCommentIds: Map<String, Boolean> = emptyMap(),
    commentLikeCounts: Map<String, Int> = emptyMap(),
    busyCommentIds: Set<String> = emptySet(),
    onReplyLikeClick: (String, Boolean, Int) -> Unit = { _, _, _ -> },
    onReplyToReplyClick: ((String, String) -> Unit)? = null,
    commentNicknameLookup: Map<String, String> = emptyMap(),
    replyImageFiles: Map<String, Any?> = emptyMap(),
    replyImageBusy: Map<String, Boolean> = emptyMap(),
    replyImageEnabled: Set<String> = emptySet(),
    onPickReplyImage: (String, String, Int) -> Unit = { _, _, _ -> },
    onRemoveReplyImage: (String, Int) -> Unit = { _, _ -> },
) {
    // Preview replies come first in their own order, then the extras in theirs. Any extra whose id
    // already appears among the previews is left out.
    val replies = initialReplies + extraReplies.filter { extra -> initialReplies.none { it.comment_id == extra.comment_id } }
    Column(modifier = Modifier.fillMaxWidth()) {
        replies.forEach { reply ->
            // A toggle reports the new liked state and count to the caller.
            val liked = likedCommentIds[reply.comment_id] ?: (reply.is_liked == true)
            val count = commentLikeCounts[reply.comment_id] ?: reply.like_count
            // The like callback receives the state after the tap. A liked reply with 5 likes sends
            // (id, false, 4), and an unliked one with 0 sends (id, true, 1). A liked reply at 0
            // stays at 0 because of the clamp.
            CommentRow(
                item = reply,
                isLiked = liked,
                likeCount = count,
                isLiking = reply.comment_id in busyCommentIds,
                onLike = { onReplyLikeClick(reply.comment_id, !liked, (count + if (liked) -1 else 1).coerceAtLeast(0)) },
                onReply = onReplyToReplyClick?.let { click -> { click(reply.comment_id, reply.displayName()) } },
                isReply = true,
                replyToName = reply.parent_comment_id?.takeIf { it != comment_id }?.let { commentNicknameLookup[it] },
            )
        }
        // Remaining is replyCount minus the replies shown. A replyCount of 10 with 4 shown gives
        // 6, so the link reads "展开6条回复". A null replyCount counts as 0, the difference turns
        // negative, and the generic text is used.
        LoadMoreRepliesRow(isLoading, ((replyCount ?: 0) - replies.size).takeIf { it > 0 }, onLoadMore)
    }
}

/**
 * Activity review row: the comment with its like button, and a divider below unless it is last.
 */
@Composable
internal fun ActivityCommentListItem(
    item: CommentItem,
    isLiked: Boolean,
    likeCount: Int,
    isLiking: Boolean,
    onLike: () -> Unit,
    showDivider: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // No reply action is passed, so the row has neither the reply link nor clickable text.
        CommentRow(
            item = item,
            isLiked = isLiked,
            likeCount = likeCount,
            isLiking = isLiking,
            onLike = onLike,
            onReply = null,
            isReply = false,
            replyToName = null,
        )
        // The divider appears only when the caller asks for it, so the caller decides whether the
        // last item ends with a line.
        if (showDivider) HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
    }
}
