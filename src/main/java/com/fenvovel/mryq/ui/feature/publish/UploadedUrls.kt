/*
 * Uploads the selected images one at a time, in list order, and appends each returned URL to the
 * caller's list. It stops with an exception at the first image that cannot be read or uploaded.
 * URLs already appended before a failure stay in the list.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResponse
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.activity.uriToFile

private suspend fun uploadedUrls(
    context: Context,
    fileUploadManager: FileUploadManager,
    urls: MutableList<String>,
    selectedImageUris: MutableState<List<Uri>>
) {
    selectedImageUris.value.forEach { uri ->
        val file = uriToFile(uri, context)
        // A null or missing file aborts the whole batch before this image is sent to the network.
        if (file == null || !file.exists()) {
            throw Exception("图片读取失败")
        }

        // Any result other than Success or Error also throws.
        when (val result = fileUploadManager.uploadImage(file)) {
            is NetworkResult.Success -> {
                val url: UploadResponse? = result.data
                val imageUrl = url?.url
                // A Success whose body is null or whose URL is blank still counts as a failure, so
                // only non-blank URLs are added.
                if (imageUrl.isNullOrBlank()) {
                    throw Exception("图片上传失败")
                }
                urls.add(imageUrl)
            }

            is NetworkResult.Error -> throw Exception(result.exception.message ?: "图片上传失败")
            else -> throw Exception("图片上传失败")
        }
    }
}
