/*
 * Draws one row of a lazy comment list, picked by index from items, in one of two layouts chosen
 * by appearance.useActivityCommentItem. The class holds the row data at construction time, and
 * invoke is then called once per row with the lazy item scope and index. The like state shown for
 * each row comes from the local override maps first and falls back to the comment's own fields.
 * Reply paging goes through repliesState, with pages loaded on the supplied coroutine scope.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.model.CommentItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The rows come from items, but comments is used only to decide which row is the last one for the
 * divider, so the two lists may differ.
 */
internal class ContentCommentSheetItemContent(
    private val items: List<CommentItem>,
    private val highlightCommentId: String?,
    private val appearance: CommentSheetAppearance,
    private val likedCommentIds: Map<String, Boolean>,
    private val commentLikeCounts: Map<String, Int>,
    private val busyCommentIds: Set<String>,
    private val onCommentLike: (CommentItem, Boolean, Int) -> Unit,
    private val comments: List<CommentItem>,
    private val onReply: (CommentItem, String) -> Unit,
    private val commentNicknameLookup: Map<String, String>,
    private val extraRepliesSnapshot: Map<String, List<CommentItem>>?,
    private val repliesState: CommentRepliesState?,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Index must be inside items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // A null or blank highlightCommentId highlights no row; otherwise only the row with an
        // exactly equal id gets the tinted, padded background.
        val shownTop = !highlightCommentId.isNullOrBlank() && item.comment_id == highlightCommentId
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (shownTop) {
                        Modifier
                            .background(Color(0xFFFFF7F0), RoundedCornerShape(8.dp))
                            .padding(vertical = 4.dp)
                    } else {
                        Modifier
                    }
                )
        ) {
            if (appearance.useActivityCommentItem) {
                // An override entry wins even when it is false; a null is_liked counts as not
                // liked.
                val isLiked = likedCommentIds[item.comment_id] ?: (item.is_liked == true)
                val likeCount = commentLikeCounts[item.comment_id] ?: item.like_count
                // The divider is hidden only for the row whose id matches the last entry of
                // comments.
                ActivityCommentListItem(
                    item = item,
                    isLiked = isLiked,
                    likeCount = likeCount,
                    isLiking = busyCommentIds.contains(item.comment_id),
                    onLike = remember(item, isLiked, likeCount, onCommentLike) {
                        {
                            // This passes the state captured at render time, the pre-click values,
                            // which the remember keys keep current.
                            onCommentLike(item, isLiked, likeCount)
                        }
                    },
                    showDivider = item.comment_id != comments.lastOrNull()?.comment_id
                )
            } else {
                // Passed by position; extraReplies is empty when there is no snapshot or no entry
                // for this comment.
                CommentItemThread(
                    item,
                    likedCommentIds,
                    commentLikeCounts,
                    busyCommentIds,
                    onCommentLike,
                    onReply,
                    false,
                    commentNicknameLookup = commentNicknameLookup,
                    extraReplies = extraRepliesSnapshot?.get(item.comment_id).orEmpty(),
                    isLoadingReplies = repliesState?.isLoading(item.comment_id) == true,
                    // 仅在还有更多回复可加载时提供回调
                    onLoadMoreReplies = if (repliesState?.shouldShowLoadMore(item) == true) {
                        // The remember keys rebuild the callback when the scope, state or comment
                        // changes.
                        remember(coroutineScope, repliesState, item) {
                            {
                                // Loading runs in a coroutine on the caller's scope, so
                                // composition never blocks, and it ends if that scope is
                                // cancelled.
                                coroutineScope.launch { repliesState.loadNextPage(item) }
                            }
                        }
                    } else {
                        null
                    }
                )
            }
        }
    }
}
