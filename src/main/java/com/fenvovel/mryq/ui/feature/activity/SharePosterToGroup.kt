/*
 * Sends a captured poster bitmap to a chosen group and reacts to the network result. Success
 * closes the picker, frees the pending bitmap, dismisses and opens that group's chat, while an
 * error only shows a toast.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast

suspend fun sharePosterToGroup(
    context: Context,
    group: PosterShareGroup,
    bitmap: Bitmap,
    onDismiss: () -> Unit,
    onNavigateToGroupChat: (String) -> Unit,
    showGroupPicker: MutableState<Boolean>,
    pendingGroupShareBitmap: MutableState<Bitmap?>,
    isSendingToGroup: MutableState<Boolean>
) {
    when (val result = PosterGroupShare.sendPosterToGroup(context, group.groupId, bitmap)) {
        is NetworkResult.Success -> {
            CustomToast.success(context, "已发送到${group.name}")
            showGroupPicker.value = false
            // The bitmap is recycled only on success; on error the pending bitmap and the picker
            // stay as they were.
            pendingGroupShareBitmap.value?.recycle()
            pendingGroupShareBitmap.value = null
            onDismiss()
            onNavigateToGroupChat(group.groupId)
        }
        is NetworkResult.Error -> {
            CustomToast.failure(
                context,
                result.exception.message ?: "发送失败，请重试"
            )
        }
    }
    // The sending flag is cleared after either branch.
    isSendingToGroup.value = false
}
