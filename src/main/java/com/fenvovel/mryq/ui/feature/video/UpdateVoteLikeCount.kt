/*
 * Sends a festival vote for an item after a tap and reconciles local state with the result. On
 * success the count is merged from the server's votes and the requested liked state; on error the
 * flag and count return to their prior values and a failure toast is shown.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.mergeSpringFestivalLikeCount
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun updateVoteLikeCount(
    likeCountById: SnapshotStateMap<String, Int>,
    targetId: String,
    previousCount: Int,
    nextLiked: Boolean,
    likedById: SnapshotStateMap<String, Boolean>,
    previousLiked: Boolean,
    context: Context,
    api: ContentApiService,
) {
    val voteResponse = safeApiCall { api.likeSpringFestivalProgram(targetId) }
    when (voteResponse) {
        is NetworkResult.Success -> {
            likeCountById[targetId] = mergeSpringFestivalLikeCount(
                voteResponse.data?.votes,
                previousCount,
                nextLiked,
            )
        }

        is NetworkResult.Error -> {
            // Roll back the optimistic like state and count
            likedById[targetId] = previousLiked
            likeCountById[targetId] = previousCount
            // Falls back to a generic failure text when the exception has no message.
            CustomToast.failure(context, voteResponse.exception.message ?: "操作失败")
        }
    }
}
