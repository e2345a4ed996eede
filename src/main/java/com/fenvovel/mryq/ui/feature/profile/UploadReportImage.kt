/*
 * Turns a picked image URI into a file and uploads it. It returns an Error result if the file
 * can't be read.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.net.Uri
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResponse
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.activity.uriToFile

/**
 * 上传单张图片到服务器
 */
internal suspend fun uploadReportImage(
    uri: Uri,
    context: Context,
    uploadManager: FileUploadManager
): NetworkResult<UploadResponse> {
    val file = uriToFile(uri, context) ?: return NetworkResult.Error(Exception("读取图片失败"))
    // The finally block deletes the file whether the upload returns or throws, and any exception
    // still reaches the caller.
    return try { uploadManager.uploadImage(file) } finally { file.delete() }
}
