/*
 * Builds one comment row of a lazy list. Locally tracked like state and like counts take
 * precedence over the values stored on the comment, and a row whose id is in busyCommentIds is
 * marked busy.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvovel.mryq.model.CommentItem

private class LazyCommentItemContent(
    private val items: List<CommentItem>,
    private val likedCommentIds: Map<String, Boolean>,
    private val commentLikeCounts: Map<String, Int>,
    private val busyCommentIds: Set<String>,
    private val onCommentLike: (String, Boolean, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val comment = items[index]
        val commentId = comment.comment_id
        // Any local entry wins, even false, so an unlike overrides a comment still flagged as
        // liked. With no entry, a null is_liked counts as not liked.
        val isLiked = likedCommentIds[commentId] ?: (comment.is_liked == true)
        val displayLikeCount = commentLikeCounts[commentId] ?: comment.like_count
        val isActionBusy = commentId in busyCommentIds
        SpaceCommentRow(
            comment = comment,
            isLiked = isLiked,
            displayLikeCount = displayLikeCount,
            isActionBusy = isActionBusy,
            onToggleLike = remember(onCommentLike, commentId, isLiked, displayLikeCount) {
                CommentLikeAction(onCommentLike, commentId, isLiked, displayLikeCount)
            },
        )
    }
}
