/*
 * Helpers for an activity poster. runPosterCapture renders a Compose GraphicsLayer into an Android
 * Bitmap and passes it to a caller-supplied block. PosterGalleryHelper writes such a bitmap into
 * MediaStore as a JPEG. sharePosterActivityToWeChat sends the activity as a link card through
 * ShareCoordinator. A capture is only attempted once the loading flag is false and poster data is
 * present.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.share.ShareCoordinator
import com.fenvovel.mryq.share.shareCoverUrl
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.wechat.WeChatAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把海报图层截成位图交给 [block]。海报数据还没加载好（加载中或为空）时只提示，不截图。
 */
suspend fun runPosterCapture(
    context: Context,
    graphicsLayer: GraphicsLayer,
    isLoading: MutableState<Boolean>,
    posterData: State<ShareCoordinator.ActivitySharePosterData?>,
    block: suspend (Bitmap) -> Unit,
) {
    // Both states are read at call time. A still-running load or missing data ends here with an
    // info toast, and block never runs.
    if (isLoading.value || posterData.value == null) {
        CustomToast.info(context, "海报生成中，请稍候")
        return
    }
    // Only a failure of the layer-to-bitmap conversion is caught here and shown as a failure
    // toast. Exceptions thrown by block itself propagate to the caller.
    val bitmap = try {
        graphicsLayer.toImageBitmap().asAndroidBitmap()
    } catch (e: Exception) {
        CustomToast.failure(context, "海报生成失败，请重试")
        return
    }
    block(bitmap)
}

/** 海报存入系统相册（Pictures/SilverHair），返回相册中的 Uri；失败为 null。 */
object PosterGalleryHelper {
    /**
     * Runs on the IO dispatcher. Any exception inside runCatching, including a failed insert or
     * write, becomes a null return.
     */
    suspend fun saveToGallery(context: Context, bitmap: Bitmap): Uri? = withContext(Dispatchers.IO) {
        runCatching {
            val values = ContentValues().apply {
                // The current time in milliseconds makes repeated saves produce different display
                // names.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "activity_poster_${System.currentTimeMillis()}.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH is only set on Android Q (API 29) and later. On older versions,
                // the column is left out and MediaStore chooses where the file goes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SilverHair")
                }
            }
            val resolver = context.contentResolver
            // If insert yields no Uri, the save ends with null, and nothing is written or deleted.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
            // written is true only when the output stream opened and compress reported success. A
            // null stream counts as a failed write.
            val written = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: false
            if (!written) {
                // Removes the row inserted above, so a failed write does not leave an empty entry
                // in the gallery.
                resolver.delete(uri, null, null)
                null
            } else {
                uri
            }
        }.getOrNull()
    }
}

/** 以链接卡片把活动分享到微信：[wxScene] 0 为好友，1 为朋友圈。只有启动失败时提示原因。 */
internal suspend fun sharePosterActivityToWeChat(context: Context, activity: ActivityItem, wxScene: Int) {
    val result = ShareCoordinator.shareActivity(
        context = context,
        activityId = activity.activity_id,
        wxScene = wxScene,
        fallbackThumbUrl = shareCoverUrl(activity),
    )
    // Only a Failed start result produces a message. Any other result from shareActivity is
    // silent.
    if (result is WeChatAuth.StartResult.Failed) {
        CustomToast.failure(context, result.reason)
    }
}
