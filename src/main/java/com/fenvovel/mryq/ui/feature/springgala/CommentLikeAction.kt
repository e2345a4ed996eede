/*
 * Flips a comment's like at once in the shared snapshot maps, then asks the view model to send it,
 * and restores the old state if the request fails.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.utils.CustomToast

internal class CommentLikeAction(
    private val busyCommentIds: SnapshotStateMap<String, Boolean>,
    private val likedCommentIds: SnapshotStateMap<String, Boolean>,
    private val commentLikeCounts: SnapshotStateMap<String, Int>,
    private val viewModel: TopicDetailViewModel,
    private val context: Context
) : (String, Boolean, Int) -> Unit {
    override fun invoke(commentId: String, currentLiked: Boolean, currentCount: Int) {
        // A comment still waiting for its reply is ignored, so repeated taps can't stack toggles.
        if (commentId.isBlank() || busyCommentIds[commentId] == true) return
        val nextLiked = !currentLiked
        // Unliking at a count of 0 stays at 0 rather than going to -1.
        val nextCount = (currentCount + if (nextLiked) 1 else -1).coerceAtLeast(0)
        likedCommentIds[commentId] = nextLiked
        commentLikeCounts[commentId] = nextCount
        // This is set before the request, so the guard above holds until the callback runs.
        busyCommentIds[commentId] = true
        viewModel.likeComment(if (nextLiked) "like" else "unlike", commentId) { success, message ->
            busyCommentIds[commentId] = false
            if (!success) {
                // Roll back the optimistic update
                likedCommentIds[commentId] = currentLiked
                commentLikeCounts[commentId] = currentCount
                CustomToast.failure(context, message ?: "操作失败")
            }
        }
    }
}
