/*
 * Suspending wrapper that forwards the File to the given FileUploadManager's uploadImage and
 * returns its NetworkResult unchanged.
 */
package com.fenvovel.mryq.ui.feature.activity

import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResponse
import com.fenvovel.mryq.network.NetworkResult

import java.io.File

suspend fun uploadImageResult(uploadState: FileUploadManager, file: File) : NetworkResult<UploadResponse> {
    return uploadState.uploadImage(file)
}
