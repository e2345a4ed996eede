/*
 * Toggles a comment's like optimistically. When invoked, it flips the liked flag and the count in
 * the shared snapshot maps and marks the comment busy. It then asks the view model to send the
 * request, passing a LikeCommentResultCallback that keeps the pre-click values for rollback.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

class LikeCommentAction(
    private val busy: Boolean,
    private val isCommentLiked: Boolean,
    private val likeCountForComment: Int,
    private val likedCommentIds: SnapshotStateMap<String, Boolean?>,
    private val commentId: String,
    private val commentLikeCounts: SnapshotStateMap<String, Int?>,
    private val busyCommentIds: SnapshotStateMap<String, Boolean?>,
    private val viewModel: TopicDetailViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Returns at once when the caller passed busy as true, so no second request starts.
        if (busy) return
        val action = if (isCommentLiked) "unlike" else "like"
        val nextLiked = !isCommentLiked
        // The count is never negative: liked with 0 gives -1, which is clamped to 0, and not liked
        // with 4 gives 5.
        val nextCount = (likeCountForComment + if (isCommentLiked) -1 else 1).coerceAtLeast(0)

        // 乐观更新
        likedCommentIds[commentId] = nextLiked
        commentLikeCounts[commentId] = nextCount
        busyCommentIds[commentId] = true

        viewModel.likeComment(
            action,
            commentId,
            LikeCommentResultCallback(
                busyCommentIds,
                commentId,
                likedCommentIds,
                isCommentLiked,
                commentLikeCounts,
                likeCountForComment,
                context
            )
        )
    }
}
