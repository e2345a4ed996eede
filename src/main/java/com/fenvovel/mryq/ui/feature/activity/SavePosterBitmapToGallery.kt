/*
 * Saves a poster bitmap to the phone gallery and then shows a success toast or a failure toast, in
 * Chinese.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.graphics.Bitmap

import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.GallerySaver

internal class SavePosterBitmapToGallery(
    private val `$context`: Context,
) {
    suspend fun invoke(bitmap: Bitmap) {
        val saved = GallerySaver.saveBitmap(`$context`, bitmap)
        // The bitmap is recycled whether or not saving worked, so callers must not use it
        // afterwards.
        bitmap.recycle()
        if (saved) {
            CustomToast.success(`$context`, "图片已保存到手机相册")
        } else {
            CustomToast.failure(`$context`, "保存失败，请检查相册权限")
        }
    }
}
