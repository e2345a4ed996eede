/*
 * Models the video upload screen as a closed set of states. Every state from GettingToken onward
 * keeps an optional thumbnail Bitmap, so a preview can stay with the progress, success or error
 * states.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.graphics.Bitmap
import android.net.Uri

/**
 * 视频上传状态
 */
sealed class VideoUploadState {
    object Idle : VideoUploadState()
    object Preparing : VideoUploadState()
    data class Selected(val uri: Uri, val fileName: String, val size: Long, val thumbnail: Bitmap? = null) : VideoUploadState()
    data class GettingToken(val thumbnail: Bitmap? = null) : VideoUploadState()
    data class Uploading(val progress: Int, val thumbnail: Bitmap? = null) : VideoUploadState()
    data class Success(val videoUrl: String, val thumbnail: Bitmap? = null) : VideoUploadState()
    data class Error(val message: String, val thumbnail: Bitmap? = null) : VideoUploadState()
}
