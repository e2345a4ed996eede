/*
 * Copies the picked video into a cache `.mp4` file on the IO dispatcher, uploads it, and on
 * success passes the returned URL to the view model to send as a video message. The uploading flag
 * is set at the start and cleared on every path that reaches the read check.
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

suspend fun sendVideo(
    context: Context,
    viewModel: GroupChatViewModel,
    isUploadingVideo: MutableState<Boolean>,
    video: Uri
) {
    // 标记正在上传视频
    isUploadingVideo.value = true
    val fileUploadManager = FileUploadManager()

    // 将视频内容写入缓存文件
    val cacheFile = withContext(Dispatchers.IO) {
        // The millisecond timestamp in the name keeps cache files from separate calls from
        // colliding.
        uriToCacheFile(
            context,
            video,
            "video_${System.currentTimeMillis()}.mp4"
        )
    }

    // This check comes before the try block, so the flag has to be cleared here by hand.
    if (cacheFile == null || !cacheFile.exists()) {
        CustomToast.failure(context, "视频读取失败")
        isUploadingVideo.value = false
        return
    }

    try {
        val result = withContext(Dispatchers.IO) {
            fileUploadManager.uploadFile(cacheFile, "video", "video")
        }
        when (result) {
            is NetworkResult.Success -> {
                val url = result.data?.url
                // A null or blank URL in a success result counts as a failure.
                if (!url.isNullOrBlank()) {
                    // 发送视频消息
                    viewModel.sendVideo(url)
                } else {
                    CustomToast.failure(context, "视频上传失败")
                }
            }
            is NetworkResult.Error -> {
                CustomToast.failure(context, result.exception.message ?: "视频上传失败")
            }
            else -> {
                CustomToast.failure(context, "视频上传失败")
            }
        }
    } finally {
        // The cache copy is deleted and the flag cleared whatever the upload outcome.
        cacheFile.delete()
        isUploadingVideo.value = false
    }
}
