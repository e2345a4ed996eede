/*
 * Uploads the images off the main thread through collectImageUrls, sends the resulting URLs to the
 * repository and reports each outcome as a toast. isGeneratingShareContent is only ever cleared,
 * in the finally block, so it resets on every exit path.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads the selected images and fills the content with the generated share text (at most 100 characters).
suspend fun generateShareContent(
    context: Context,
    repository: ContentRemoteRepository,
    selectedImageUris: MutableState<List<Uri>>,
    content: MutableState<String>,
    isAiGenerated: MutableState<Boolean>,
    isGeneratingShareContent: MutableState<Boolean>
) {
    try {
        val fileUploadManager = FileUploadManager()
        val imageUrls = withContext(Dispatchers.IO) {
            collectImageUrls(context, fileUploadManager, selectedImageUris)
        }
        // A null list (an image failed) and an empty one (nothing selected) both end here with the
        // same toast, and the finally block still runs after this return.
        if (imageUrls.isNullOrEmpty()) {
            CustomToast.failure(context, "图片上传失败"); return
        }
        when (val result = repository.generateShareContent(imageUrls)) {
            is NetworkResult.Success -> {
                // A 150-character reply keeps its first 100 characters, and shorter text is kept
                // whole.
                content.value = result.data.content.take(100)
                isAiGenerated.value = true
                CustomToast.success(context, "生成成功")
            }

            is NetworkResult.Error -> {
                CustomToast.failure(context, result.exception.message ?: "生成失败")
            }
        }
    } catch (e: Exception) {
        CustomToast.failure(context, e.message ?: "生成失败")
    } finally {
        isGeneratingShareContent.value = false
    }
}
