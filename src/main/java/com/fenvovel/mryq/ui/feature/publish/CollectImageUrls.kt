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
        // Deleted on every exit, including a failed or cancelled upload.
        val result = try { fileUploadManager.uploadImage(file) } finally { file.delete() }
        if (result !is NetworkResult.Success) return null
        val url = result.data?.url
        if (url.isNullOrBlank()) return null
        urls.add(url)
    }
    return urls
}
