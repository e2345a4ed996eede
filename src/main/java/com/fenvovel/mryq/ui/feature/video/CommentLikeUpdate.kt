/*
 * Sends a like or unlike request for one comment and reconciles shared Compose state with the
 * outcome. On failure it writes the earlier liked flag and count back and shows a failure toast;
 * in both outcomes the comment leaves the busy set.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

private class CommentLikeUpdate(
    private val commentId: String,
    private val isLikedNow: Boolean,
    private val likeCountNow: Int,
    private val context: Context,
    private val api: ContentApiService,
    private val nextLiked: Boolean,
    private val likedCommentIds: MutableState<Map<String, Boolean>>,
    private val commentLikeCounts: MutableState<Map<String, Int>>,
    private val busyCommentIds: MutableState<Set<String>>,
) {
    suspend operator fun invoke() {
        // nextLiked is the state being requested; isLikedNow and likeCountNow are used only for
        // the rollback below.
        val result = safeApiCall { api.likeComment(commentId, nextLiked) }
        if (result is NetworkResult.Error) {
            // Restore the like state that was shown before the request
            likedCommentIds.value = likedCommentIds.value + (commentId to isLikedNow)
            commentLikeCounts.value = commentLikeCounts.value + (commentId to likeCountNow)
            CustomToast.failure(context, result.exception.message ?: "\u64cd\u4f5c\u5931\u8d25")
        }
        // This runs after success and failure alike, so the comment can be toggled again, and
        // removing an absent id leaves the set unchanged.
        busyCommentIds.value = busyCommentIds.value - commentId
    }
}
