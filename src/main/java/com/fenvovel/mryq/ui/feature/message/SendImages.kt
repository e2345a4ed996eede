/*
 * Uploads each picked image one at a time and sends each returned URL as a chat image message
 * through the view model, showing a failure toast for each image that cannot be read or uploaded.
 * The shared uploading flag is set for the whole batch and cleared in the outer finally, so the UI
 * sees it reset after success, failure or cancellation.
 */
package com.fenvovel.mryq.ui.feature.message

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendImages(
    images: List<Uri>,
    context: Context,
    viewModel: GroupChatViewModel,
    isUploadingImages: MutableState<Boolean>
) {
    // 标记正在上传图片
    isUploadingImages.value = true
    // An exception thrown while reading an image is not caught here, so it stops the remaining
    // images; the finally below still clears the flag.
    try {
        // One manager instance is reused for every image in the batch.
        val fileUploadManager = FileUploadManager()

        // 逐张上传：读取 & 上传放到后台线程
        images.forEach { uri ->
            // 将读取图片文件放到 IO 线程执行
            val cacheFile = withContext(Dispatchers.IO) {
                readImageFile(uri, context)
            }

            // `also` hands back the non-null file, so the `?: run` branch below runs only when the
            // read returned null.
            cacheFile?.also { file ->
                if (!file.exists()) {
                    CustomToast.failure(context, "图片读取失败")
                    // This leaves only the `also` block, so the loop carries on with the next
                    // image.
                    return@also
                }

                try {
                    // 上传在 IO 线程中执行，避免阻塞主线程
                    val result = withContext(Dispatchers.IO) {
                        uploadImageFile(fileUploadManager, file)
                    }
                    when (result) {
                        is NetworkResult.Success -> {
                            val url = result.data?.url
                            // A success with null data or a blank URL is still treated as a failed
                            // upload.
                            if (!url.isNullOrBlank()) {
                                viewModel.sendImage(url)
                            } else {
                                CustomToast.failure(context, "图片上传失败")
                            }
                        }
                        is NetworkResult.Error -> {
                            // Shows the exception's own message, or the generic text when it has
                            // none.
                            CustomToast.failure(context, result.exception.message ?: "图片上传失败")
                        }
                        else -> {
                            CustomToast.failure(context, "图片上传失败")
                        }
                    }
                } finally {
                    // The temporary file is removed whether the upload succeeded, failed or threw.
                    file.delete()
                }
            } ?: run {
                CustomToast.failure(context, "图片读取失败")
            }
        }
    } finally {
        // 所有图片处理完成或中断后，取消上传状态
        isUploadingImages.value = false
    }
}
