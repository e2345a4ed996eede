/*
 * Sends a like or unlike for one comment and settles local state afterwards. The shared maps are
 * expected to already hold the optimistic values; success keeps them, while an error restores
 * isLikedNow and likeCountNow and shows a toast.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

private class LikeCommentAction(
    private val commentId: String,
    private val isLikedNow: Boolean,
    private val likeCountNow: Int,
    private val context: Context,
    private val api: ContentApiService,
    private val nextLiked: Boolean,
    private val likedCommentIds: MutableState<Map<String, Boolean>>,
    private val commentLikeCounts: MutableState<Map<String, Int>>,
    private val busyCommentIds: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        // nextLiked picks the verb sent to the server: true sends "like", false sends "unlike".
        when (val result = safeApiCall { api.likeComment(commentId, LikeCommentRequest(if (nextLiked) "like" else "unlike")) }) {
            is NetworkResult.Success -> {
            }

            is NetworkResult.Error -> {
                // Roll back the optimistic like state on failure
                likedCommentIds.value = likedCommentIds.value + (commentId to isLikedNow)
                commentLikeCounts.value = commentLikeCounts.value + (commentId to likeCountNow)
                CustomToast.failure(context, result.exception.message ?: "操作失败")
            }
        }
        // Runs after either branch, so the comment is unblocked whether the call succeeded or
        // failed.
        busyCommentIds.value = busyCommentIds.value - commentId
    }
}
