/*
 * Uploads a recorded voice file off the main thread, then sends its url and duration through the
 * view model, showing a failure toast otherwise.
 */
package com.fenvovel.mryq.ui.feature.message

import android.content.Context
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发送语音：上传 → 拿后端 url → sendVoice，结束后删除本地文件。
 */
internal suspend fun Context.uploadAndSendVoice(vm: GroupChatViewModel, file: File) {
    try {
        val duration = withContext(Dispatchers.IO) { voiceDurationSec(file) }
        val result = withContext(Dispatchers.IO) {
            FileUploadManager().uploadAudio(file)
        }
        // A success that carries a null or blank url still counts as a failure.
        when (result) {
            is NetworkResult.Success -> result.data?.url?.takeIf { it.isNotBlank() }
                ?.let { vm.sendVoice(it, duration) }
                ?: CustomToast.failure(this, "语音上传失败")
            is NetworkResult.Error -> CustomToast.failure(this, result.exception.message ?: "语音上传失败")
            else -> CustomToast.failure(this, "语音上传失败")
        }
    } finally {
        // Runs even when the upload throws, so the caller must not reuse the file afterwards.
        file.delete()
    }
}
