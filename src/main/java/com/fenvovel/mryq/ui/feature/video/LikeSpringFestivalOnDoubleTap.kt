/*
 * Casts a festival vote for an item after a double tap, replacing the optimistic count with a
 * server-merged count on success and reverting the liked flag and count on error.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.mergeSpringFestivalLikeCount
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

internal suspend fun likeSpringFestivalOnDoubleTap(
    likeCountById: SnapshotStateMap<String, Int>,
    pageItemId: String,
    previousCount: Int,
    likedById: SnapshotStateMap<String, Boolean>,
    api: ContentApiService,
) {
    val voteResponse = safeApiCall { api.likeSpringFestivalProgram(pageItemId) }
    when (voteResponse) {
        is NetworkResult.Success -> {
            // Votes are null when the response carries no data; the helper also gets the old count
            // and true, since this path never unlikes.
            likeCountById[pageItemId] = mergeSpringFestivalLikeCount(
                voteResponse.data?.votes,
                previousCount,
                true,
            )
        }

        is NetworkResult.Error -> {
            // Roll back the optimistic like state and count
            likedById[pageItemId] = false
            likeCountById[pageItemId] = previousCount
        }
    }
}
