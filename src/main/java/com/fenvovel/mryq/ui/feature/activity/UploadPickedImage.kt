/*
 * Reads a picked image Uri into a file on the IO dispatcher, uploads it, and appends the returned
 * URL to the shared image list, otherwise showing a failure toast. The Uri is always removed from
 * the uploading list at the end.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** 上传选定的单张图片并更新状态
 */
internal suspend fun uploadPickedImage(
    context: Context,
    images: SnapshotStateList<String>,
    uri: Uri,
    fileUploadManager: FileUploadManager,
    uploadingImages: MutableState<List<Uri>>
) {
    try {
        val file = withContext(Dispatchers.IO) { readFileFromUri(uri, context) }
        // A null or missing file skips the upload and shows the read-failure toast instead.
        if (file != null && file.exists()) {
            try {
                val result = withContext(Dispatchers.IO) {
                    fileUploadManager.uploadFile(file)
                }
                when (result) {
                    is NetworkResult.Success -> {
                        // A success whose URL is null or blank counts as a failure, so only
                        // non-blank URLs reach images.
                        result.data?.url.takeIf { !it.isNullOrBlank() }?.let { url ->
                            images.add(url)
                        } ?: CustomToast.failure(context, "图片上传失败")
                    }
                    is NetworkResult.Error -> CustomToast.failure(context, "图片上传失败: ${result.exception.message}")
                    else -> CustomToast.failure(context, "图片上传失败")
                }
            } finally {
                // The temp file is deleted once the upload ends on any path, including failure or cancellation.
                withContext(NonCancellable + Dispatchers.IO) { deleteTempFile(file) }
            }
        } else {
            CustomToast.failure(context, "图片读取失败")
        }
    } catch (e: Exception) {
        CustomToast.failure(context, "图片上传失败: ${e.message}")
    } finally {
        // Runs on every outcome; filterNot drops every entry equal to this uri, so duplicates are
        // cleared together.
        uploadingImages.value = uploadingImages.value.filterNot { it == uri }
    }
}
