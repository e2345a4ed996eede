/*
 * Sends a like or unlike for one item, tagged with the current content type. Only on success does
 * it flip the item's liked flag and count in the shared snapshot maps. On error the maps stay
 * unchanged and a failure toast shows the exception message or a fallback.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeContentRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun likeVideoContent(
    isLiked: Boolean,
    likedById: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    targetId: String,
    likeCountById: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    likeCount: Int,
    context: Context,
    api: ContentApiService,
    activeContentTypeState: androidx.compose.runtime.State<String>,
) {
    // The action is the opposite of the current state, so an already liked item sends unlike.
    val action = if (isLiked) "unlike" else "like"
    when (
        val result = safeApiCall {
            api.likeContent(
                LikeContentRequest(
                    action = action,
                    targetId = targetId,
                    contentType = activeContentTypeState.value,
                )
            )
        }
    ) {
        is NetworkResult.Success -> {
            likedById[targetId] = !isLiked
            // The new count is likeCount plus or minus one, clamped at zero: a liked item with
            // likeCount 0 gives -1, which is stored as 0.
            likeCountById[targetId] = (likeCount + if (!isLiked) 1 else -1).coerceAtLeast(0)
            CustomToast.success(context, if (!isLiked) "点赞成功" else "取消点赞")
        }
        is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "操作失败")
    }
}
