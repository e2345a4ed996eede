/*
 * Deletes one moment on the server and, only when the call succeeds, removes it from the local
 * userFeed; onResult is called on both branches.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

/**
 * 调用 DELETE /content/moments/{id} 删除动态，成功后从本地 [SpaceViewModel.userFeed] 移除
 */
suspend fun SpaceViewModel.deleteMomentAndUpdate(momentId: String, onResult: (Boolean, String) -> Unit) {
    Log.d("SpaceViewModel", "DELETE /content/moments/$momentId")
    when (val result = safeApiCall { contentApiService.deleteMoment(momentId) }) {
        is NetworkResult.Success -> {
            // Reassigns a filtered copy, so every entry with this id is removed and an absent id
            // leaves the list unchanged.
            userFeed = userFeed.filter { it.id != momentId }
            Log.d("SpaceViewModel", "删除动态成功: id=$momentId")
            onResult(true, "删除成功")
        }
        is NetworkResult.Error -> {
            Log.e("SpaceViewModel", "删除动态失败: id=$momentId", result.exception)
            // The fixed text is used when the exception has no message.
            onResult(false, result.exception.message ?: "删除失败，请稍后重试")
        }
    }
}
