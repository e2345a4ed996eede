/*
 * Saves the rendered poster to the gallery: it raises a saving flag, hands capture to
 * runPosterCapture with a block that writes the bitmap and toasts the outcome, then lowers the
 * flag once that call returns.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.utils.CustomToast

suspend fun savePosterAction(
    isSavingPoster: MutableState<Boolean>,
    context: Context,
    graphicsLayer: GraphicsLayer,
    isLoading: MutableState<Boolean>,
    posterData: MutableState<ShareCoordinator.ActivitySharePosterData>
) {
    isSavingPoster.value = true
    runPosterCapture(
        context = context,
        graphicsLayer = graphicsLayer,
        isLoading = isLoading,
        posterData = posterData,
        block = { bitmap ->
            val uri = PosterGalleryHelper.saveToGallery(context, bitmap)
            if (uri != null) {
                CustomToast.success(context, "海报已保存到相册")
            } else {
                CustomToast.failure(context, "保存失败，请检查相册权限")
            }
        }
    )
    isSavingPoster.value = false
}
