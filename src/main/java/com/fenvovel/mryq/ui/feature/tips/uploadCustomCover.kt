/*
 * Uploads a user-picked cover and, on success, publishes its URL and preview bitmap into the
 * caller's Compose state. The image is copied to a cache file and decoded on the IO dispatcher,
 * then uploaded, and the cache copy is deleted on every exit path. The uploading flag is true for
 * the whole run, and any exception ends in a failure toast.
 */
package com.fenvovel.mryq.ui.feature.tips

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun uploadCustomCover(
    context: Context,
    isUploadingCustomCover: MutableState<Boolean>,
    uri: Uri,
    customCoverUrl: MutableState<String>,
    isCustomCover: MutableState<Boolean>,
    customCoverBitmap: MutableState<Bitmap?>,
) {
    isUploadingCustomCover.value = true
    try {
        val tmpFile = withContext(Dispatchers.IO) { copyCoverToCache(context, uri) }
        try {
            // The preview is decoded before upload because the file is deleted in the finally
            // block below.
            val bitmap = withContext(Dispatchers.IO) { decodeCoverBitmap(tmpFile) }

            val uploader = FileUploadManager()
            val result = uploader.uploadImage(tmpFile)

            // A success with no data or with a blank url is handled the same as an error.
            val url = when (result) {
                is NetworkResult.Success -> result.data?.url
                is NetworkResult.Error -> null
            }

            if (!url.isNullOrBlank()) {
                customCoverUrl.value = url
                isCustomCover.value = true
                customCoverBitmap.value = bitmap
                CustomToast.success(context, "封面已更新")
            } else {
                CustomToast.failure(context, "封面上传失败")
            }
        } finally {
            // Remove the temporary cached copy on every exit path
            withContext(Dispatchers.IO + NonCancellable) {
                // NonCancellable lets the delete still run after the coroutine has been cancelled.
                runCatching { tmpFile.delete() }
            }
        }
    } catch (e: Exception) {
        CustomToast.failure(context, e.message ?: "封面上传失败")
    } finally {
        isUploadingCustomCover.value = false
    }
}
