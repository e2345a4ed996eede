/*
 * Sends a like or unlike request for one comment and settles the optimistic state the caller
 * holds. On success the maps keep the values they already have. On error both maps go back to the
 * passed pre-click values and a failure toast shows. The comment id always leaves the busy set.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

/**
 * 评论点赞（乐观 UI）：提交点赞/取消点赞请求，失败时回滚到点击前的点赞态与数字并提示，
 * 最后无论成败都将该评论移出忙碌集合。
 */
suspend fun toggleCommentLike(
    commentId: String,
    isLikedNow: Boolean,
    likeCountNow: Int,
    /** 是否准备点赞（true）/ 取消点赞（false）。 */
    nextLiked: Boolean,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
    busyCommentIds: MutableState<Set<String>>,
    commentApi: ContentApiService,
    context: Context
) {
    try {
        // safeApiCall wraps the response in NetworkResult, so a failure arrives as Error and is
        // handled by the branch below.
        val result = safeApiCall {
            commentApi.likeComment(
                commentId,
                LikeCommentRequest(if (nextLiked) "like" else "unlike")
            )
        }
        when (result) {
            is NetworkResult.Success -> Unit
            is NetworkResult.Error -> {
                // 失败时回滚：还原点击前的 liked 状态与数字。
                likedCommentIds.value = likedCommentIds.value + (commentId to isLikedNow)
                commentLikeCounts.value = commentLikeCounts.value + (commentId to likeCountNow)
                CustomToast.failure(
                    context,
                    result.exception.message ?: "操作失败"
                )
            }
        }
    } finally {
        // Runs even on cancellation or exception, so the row never stays busy; removing an absent
        // id does nothing.
        busyCommentIds.value = busyCommentIds.value - commentId
    }
}
