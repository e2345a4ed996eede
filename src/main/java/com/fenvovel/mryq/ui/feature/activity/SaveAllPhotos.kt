/*
 * Saves every photo URL to the device gallery and sets the saving flag to false before showing a
 * toast. The toast reports success when all photos were saved, the saved count when only some
 * were, and failure when none were.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.GallerySaver

internal suspend fun saveAllPhotos(context: Context, photos: List<String>, isSavingAll: MutableState<Boolean>) {
    val count = GallerySaver.saveAllNetworkImages(context, photos)
    isSavingAll.value = false
    
    if (count > 0) {
        // For example, with 5 photos and 3 saved, the partial 3/5 message is shown; with 0 saved,
        // the failure toast is shown instead.
        if (count == photos.size) {
            CustomToast.success(context, "已保存全部照片到相册")
        } else {
            CustomToast.success(context, "已保存 $count/${photos.size} 张照片到相册")
        }
    } else {
        CustomToast.failure(context, "保存失败，请稍后重试")
    }
}
