/*
 * Sends a like for one item after a double tap, keeping the caller's optimistic liked flag and
 * count on success and resetting both to unliked and previousCount on any error.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeContentRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

internal suspend fun likeContentOnDoubleTap(
    likedById: SnapshotStateMap<String, Boolean>,
    pageItemId: String,
    likeCountById: SnapshotStateMap<String, Int>,
    previousCount: Int,
    api: ContentApiService,
    activeContentType: State<String>,
) {
    val likeResponse = safeApiCall {
        // The content type is read when the request is built, so it follows whichever type is
        // active at that moment.
        api.likeContent(LikeContentRequest("like", pageItemId, activeContentType.value))
    }
    when (likeResponse) {
        is NetworkResult.Success -> Unit
        is NetworkResult.Error -> {
            // Roll back the optimistic like state and count
            likedById[pageItemId] = false
            likeCountById[pageItemId] = previousCount
        }
    }
}
