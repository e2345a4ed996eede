/*
 * Sends a like or unlike for one comment and settles the shared like state afterwards. On error,
 * the flag and count are set back to the values passed in. In both outcomes the comment then
 * leaves the busy set.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

private suspend fun applyCommentLike(
    commentId: String,
    isLikedNow: Boolean,
    likeCountNow: Int,
    context: Context,
    api: ContentApiService,
    nextLiked: Boolean,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
    busyCommentIds: MutableState<Set<String>>
) {
    // nextLiked picks the action that is sent, while isLikedNow and likeCountNow are used only to
    // roll back when the result is Error.
    when (val r = safeApiCall { likeCommentResult(api, commentId, nextLiked) }) {
        is NetworkResult.Success -> Unit
        is NetworkResult.Error -> {
            // Restore the like state shown before the request
            likedCommentIds.value = likedCommentIds.value + (commentId to isLikedNow)
            commentLikeCounts.value = commentLikeCounts.value + (commentId to likeCountNow)
            // A fixed failure text is shown when the exception carries no message.
            CustomToast.failure(context, r.exception.message ?: "操作失败")
        }
    }
    // This runs after both branches, so the comment is released from the busy set whether the call
    // succeeded or failed.
    busyCommentIds.value = busyCommentIds.value - commentId
}
