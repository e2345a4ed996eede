/*
 * Uploads the selected images in order, appending each URL to the caller's list, and reports
 * failure by throwing an Exception whose message can be shown directly. Unlike collectImageUrls,
 * it keeps the server's error message, and URLs added before a failure stay in urls.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.activity.uriToFile

// Uploads every selected image into urls; throws on the first image that cannot be read or uploaded.
suspend fun uploadAllImages(
    context: Context, fileUploadManager: FileUploadManager,
    urls: MutableList<String>, selectedImageUris: MutableState<List<Uri>>
) {
    for (uri in selectedImageUris.value) {
        val file = uriToFile(uri, context) ?: throw Exception("图片读取失败")
        if (!file.exists()) throw Exception("图片读取失败")
        // The temporary file is deleted whether the upload returns or throws.
        val result = try { fileUploadManager.uploadImage(file) } finally { file.delete() }
        if (result is NetworkResult.Success) {
            val url = result.data?.url
            if (url.isNullOrBlank()) throw Exception("图片上传失败")
            urls.add(url)
        } else {
            throw Exception(if (result is NetworkResult.Error) result.exception.message ?: "图片上传失败" else "图片上传失败")
        }
    }
}
