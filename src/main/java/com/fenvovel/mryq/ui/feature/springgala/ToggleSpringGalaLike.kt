/*
 * Toggles a like on a spring gala program optimistically. It flips the liked flag and count in the
 * shared maps before the vote request. On success it merges the server's vote total into the
 * count; on error it restores both saved values and shows a toast.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.mergeSpringFestivalLikeCount
import com.fenvovel.mryq.api.content.resolvedLikeCount
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun toggleSpringGalaLike(
    likedById: SnapshotStateMap<String, Boolean>,
    currentId: String,
    current: ProgramItem,
    likeCountById: SnapshotStateMap<String, Int>,
    ctx: Context,
    api: ContentApiService,
) {
    // Map entries win over the loaded item, so an earlier toggle in this session overrides
    // is_voted; a null is_voted counts as not liked.
    val wasLiked = likedById[currentId] ?: (current.is_voted == true)
    val likeCount = likeCountById[currentId] ?: current.resolvedLikeCount()
    val nowLiked = !wasLiked
    // Optimistic update; rolled back if the request fails
    likedById[currentId] = nowLiked
    likeCountById[currentId] = mergeSpringFestivalLikeCount(null, likeCount, nowLiked)
    // The same vote endpoint is called for both liking and unliking; only nowLiked differs between
    // the two directions.
    val result = safeApiCall { api.voteSpringFestivalProgram(currentId) }
    when (result) {
        is NetworkResult.Success -> {
            val vote = result.data
            // Passes the response's votes, null when the body or field is missing, together with
            // the pre-toggle count and the new state.
            likeCountById[currentId] = mergeSpringFestivalLikeCount(vote?.votes, likeCount, nowLiked)
            CustomToast.success(ctx, if (nowLiked) "已点赞" else "已取消点赞")
        }
        is NetworkResult.Error -> {
            // Puts back the values captured before the optimistic write, undoing both map changes.
            likedById[currentId] = wasLiked
            likeCountById[currentId] = likeCount
            CustomToast.failure(ctx, result.exception.message ?: "点赞失败，请稍后重试")
        }
    }
}
