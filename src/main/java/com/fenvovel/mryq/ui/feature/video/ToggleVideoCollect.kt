/*
 * Favorites or unfavorites one item, picking the API call from its current state. Only on success
 * does it flip the item's collected flag and count in the shared snapshot maps, then show a
 * success toast. On error nothing changes and a failure toast shows the exception message or a
 * fallback.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun toggleVideoCollect(
    isCollected: Boolean,
    collectedById: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    currentId: String,
    collectCountById: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    collectCount: Int,
    context: Context,
    api: ContentApiService,
) {
    when (val result = if (isCollected) safeApiCall { api.unfavoriteContent(currentId) } else safeApiCall { api.favoriteContent(currentId) }) {
        is NetworkResult.Success -> {
            collectedById[currentId] = !isCollected
            // The count is clamped at zero: a collected item with collectCount 0 stores 0, not -1.
            collectCountById[currentId] = (collectCount + if (!isCollected) 1 else -1).coerceAtLeast(0)
            CustomToast.success(context, if (!isCollected) "已收藏" else "已取消收藏")
        }
        is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "操作失败，请稍后重试")
    }
}
