/*
 * Passes the file straight to FileUploadManager.uploadImage and returns its result unchanged; the
 * shown caller runs it on Dispatchers.IO.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResponse
import com.fenvovel.mryq.network.NetworkResult
import java.io.File

internal suspend fun uploadCommentImage(
    fileUploadManager: FileUploadManager,
    file: File
): NetworkResult<UploadResponse> {
    return fileUploadManager.uploadImage(file)
}
