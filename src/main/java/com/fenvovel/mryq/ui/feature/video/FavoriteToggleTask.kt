/*
 * Toggles the favorite state of one program by calling the unfavorite or favorite endpoint, chosen
 * by the state passed in. It writes the state maps only on failure, resetting the flag and count
 * to the passed values. Any change the caller made to them beforehand is therefore undone.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun favoriteToggleTask(
    currentCollected: Boolean,
    collectedById: SnapshotStateMap<String, Boolean>,
    targetId: String,
    collectCountById: SnapshotStateMap<String, Int>,
    currentCollectCount: Int,
    context: Context,
    api: ContentApiService
) {
    val result =
        safeApiCall {
            // currentCollected is the state before the toggle, so true selects unfavorite.
            if (currentCollected) {
                api.unfavoriteSpringFestivalProgram(targetId)
            } else {
                api.favoriteSpringFestivalProgram(targetId)
            }
        }
    // Restores the previous state when the request fails.
    if (result is NetworkResult.Error) {
        collectedById[targetId] = currentCollected
        collectCountById[targetId] = currentCollectCount
        CustomToast.failure(context, result.exception.message ?: "操作失败")
    }
}
