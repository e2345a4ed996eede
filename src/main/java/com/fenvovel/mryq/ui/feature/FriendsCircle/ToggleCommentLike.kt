/*
 * Sends a like or unlike request for one comment. On an error result it writes the caller's
 * isLikedNow and likeCountNow back into the shared state maps and shows a failure toast. In every
 * outcome, including a thrown exception, it removes the comment from busyCommentIds.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

/**
 * 点赞/取消点赞（失败时回滚并提示，结束后解除忙碌状态）
 */
suspend fun toggleCommentLike(
    commentId: String,
    isLikedNow: Boolean,
    likeCountNow: Int,
    context: Context,
    commentApi: ContentApiService,
    nextLiked: Boolean,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
    busyCommentIds: MutableState<Set<String>>
) {
    try {
        val result = safeApiCall {
            // nextLiked chooses the action: true sends "like" and false sends "unlike".
            commentApi.likeComment(commentId, LikeCommentRequest(action = if (nextLiked) "like" else "unlike"))
        }
        // A Success result changes no state, so the maps keep the values they already hold.
        when (result) {
            is NetworkResult.Success -> Unit
            is NetworkResult.Error -> {
                // 回滚——使用传入的当前值
                likedCommentIds.value = likedCommentIds.value + (commentId to isLikedNow)
                commentLikeCounts.value = commentLikeCounts.value + (commentId to likeCountNow)
                CustomToast.failure(context, result.exception.message ?: "操作失败")
            }
        }
    } finally {
        // 无论成功、失败或异常都解除该评论的忙碌状态
        busyCommentIds.value = busyCommentIds.value - commentId
    }
}
