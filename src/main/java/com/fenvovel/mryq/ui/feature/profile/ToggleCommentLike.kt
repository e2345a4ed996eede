/*
 * Sends a like or unlike request for one comment. On error it restores the given prior liked flag
 * and count in the shared state maps and shows a toast. In either outcome the comment then leaves
 * the busy set.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

/** 点赞 / 取消点赞评论，失败时恢复原有点赞状态与点赞数 */
internal suspend fun toggleCommentLike(
    commentId: String,
    isLikedNow: Boolean,
    likeCountNow: Int,
    nextLiked: Boolean,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
    busyCommentIds: MutableState<Set<String>>,
    commentApi: ContentApiService,
    context: Context,
) {
    when (val result = safeApiCall {
        likeCommentResult(commentApi, commentId, nextLiked)
    }) {
        is NetworkResult.Success -> Unit
        is NetworkResult.Error -> {
            // A new map is assigned here rather than the existing one being changed, so Compose
            // sees the rollback.
            likedCommentIds.value = likedCommentIds.value + (commentId to isLikedNow)
            commentLikeCounts.value = commentLikeCounts.value + (commentId to likeCountNow)
            // Falls back to a fixed message when the exception has none.
            CustomToast.failure(context, result.exception.message ?: "操作失败")
        }
    }
    busyCommentIds.value = busyCommentIds.value - commentId
}
