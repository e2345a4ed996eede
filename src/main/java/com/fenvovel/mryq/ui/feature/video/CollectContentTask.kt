/*
 * Sends a collect or uncollect request for one item, and only after the server reports success
 * does it flip the item's collected flag and adjust its count in the shared Compose state maps. A
 * success toast follows. On error the maps stay untouched, and a failure toast shows the exception
 * message or a fallback text.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.api.content.CollectContentRequest
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun collectContentTask(
    currentCollected: Boolean,
    collectedById: SnapshotStateMap<String, Boolean>,
    targetId: String,
    collectCountById: SnapshotStateMap<String, Int>,
    currentCollectCount: Int,
    context: Context,
    api: ContentApiService,
    activeContentType: State<String>
) {
    val action = if (currentCollected) "uncollect" else "collect"
    val result = safeApiCall { api.collectContent(CollectContentRequest(action, targetId, activeContentType.value)) }
    when (result) {
        is NetworkResult.Success -> {
            collectedById[targetId] = !currentCollected
            val nextCount = if (currentCollected) currentCollectCount - 1 else currentCollectCount + 1
            collectCountById[targetId] = nextCount.coerceAtLeast(0)
            CustomToast.success(context, if (!currentCollected) "收藏成功" else "取消收藏")
        }
        is NetworkResult.Error -> {
            CustomToast.failure(context, result.exception.message ?: "操作失败")
        }
    }
}
