/*
 * Sends a like or unlike for one comment, then updates shared Compose state: an error restores the
 * like flag and count the caller passed in, and the busy mark is always cleared.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast

/**
 * isLikedNow and likeCountNow are used only as rollback values; nextLiked alone chooses the
 * request.
 */
internal suspend fun toggleCommentLike(
    commentId: String,
    isLikedNow: Boolean,
    likeCountNow: Int,
    ctx: Context,
    api: ContentApiService,
    nextLiked: Boolean,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
    busyCommentIds: MutableState<Set<String>>,
) {
    val result = safeApiCall {
        api.likeComment(commentId, LikeCommentRequest(if (nextLiked) "like" else "unlike"))
    }
    if (result is NetworkResult.Error) {
        // 失败：回滚点赞状态与计数，并提示
        likedCommentIds.value = likedCommentIds.value.toMutableMap().apply {
            put(commentId, isLikedNow)
        }
        commentLikeCounts.value = commentLikeCounts.value.toMutableMap().apply {
            put(commentId, likeCountNow)
        }
        CustomToast.failure(ctx, result.exception.message ?: "操作失败")
    }
    // 无论成功与否都解除该评论的忙碌状态
    busyCommentIds.value = busyCommentIds.value.toMutableSet().apply { remove(commentId) }
}
