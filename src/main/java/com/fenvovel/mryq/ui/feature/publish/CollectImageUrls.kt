package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.activity.uriToFile

// Uploads every selected image; returns null as soon as one of them cannot be read or uploaded.
suspend fun collectImageUrls(
    context: Context, fileUploadManager: FileUploadManager, selectedImageUris: MutableState<List<Uri>>
): List<String>? {
    // An empty selection returns an empty list, not null; only a failed image returns null.
    val urls = mutableListOf<String>()
    for (uri in selectedImageUris.value) {
        val file = uriToFile(uri, context) ?: return null
        if (!file.exists()) return null
        val result = fileUploadManager.uploadImage(file)
        if (result !is NetworkResult.Success) {
            // Delete the file before returning, so a failed upload does not leave it on disk.
            file.delete()
            return null
        }
        val url = result.data?.url
        // Deleted before the URL check, so the file goes even when no URL comes back.
        file.delete()
        if (url.isNullOrBlank()) return null
        urls.add(url)
    }
    return urls
}
