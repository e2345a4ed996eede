/*
 * Toggles a program's like optimistically: the flipped flag and a provisional count go into the
 * shared maps before the request. Success recomputes the count with the server's votes and shows a
 * toast. An error restores the passed-in values and toasts the exception message or a default.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.mergeSpringFestivalLikeCount
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun toggleSpringLike(
    isLiked: Boolean,
    likeCount: Int,
    likedById: SnapshotStateMap<String, Boolean>,
    currentId: String,
    likeCountById: SnapshotStateMap<String, Int>,
    context: Context,
    api: ContentApiService
) {
    val nextLiked = !isLiked
    likedById[currentId] = nextLiked
    // votes is null here, so only the old count and the new flag shape the provisional count.
    likeCountById[currentId] = mergeSpringFestivalLikeCount(null, likeCount, nextLiked)
    when (val result = safeApiCall { requestSpringLike(api, currentId) }) {
        is NetworkResult.Success -> {
            likeCountById[currentId] = mergeSpringFestivalLikeCount(
                result.data?.votes,
                likeCount,
                nextLiked
            )
            CustomToast.success(context, if (nextLiked) "已点赞" else "已取消点赞")
        }

        is NetworkResult.Error -> {
            likedById[currentId] = isLiked
            likeCountById[currentId] = likeCount
            CustomToast.failure(context, result.exception.message ?: "点赞失败，请稍后重试")
        }
    }
}
