/*
 * Sends a favorite or unfavorite request for one spring gala program, chosen by isFavorited, and
 * only on success flips the program's flag in collectedById and moves its count by one, then
 * toasts. On error both maps stay as they were and the exception message, or a fallback text, is
 * shown.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun toggleSpringGalaCollect(
    isFavorited: Boolean,
    collectedById: SnapshotStateMap<String, Boolean>,
    currentId: String,
    collectCountById: SnapshotStateMap<String, Int>,
    favoriteCount: Int,
    ctx: Context,
    api: ContentApiService,
) {
    val result = if (isFavorited) {
        safeApiCall { api.unfavoriteSpringFestivalProgram(currentId) }
    } else {
        safeApiCall { api.favoriteSpringFestivalProgram(currentId) }
    }
    when (result) {
        is NetworkResult.Success -> {
            collectedById[currentId] = !isFavorited
            // Starts from the stored count, or favoriteCount if none is stored, then floors at
            // zero; for example, unfavoriting with no entry and favoriteCount 0 gives -1, which is
            // clamped to 0.
            collectCountById[currentId] = ((collectCountById[currentId] ?: favoriteCount) + if (isFavorited) -1 else 1).coerceAtLeast(0)
            CustomToast.success(ctx, if (!isFavorited) "已收藏" else "已取消收藏")
        }
        is NetworkResult.Error -> {
            CustomToast.failure(ctx, result.exception.message ?: "操作失败，请稍后重试")
        }
    }
}
