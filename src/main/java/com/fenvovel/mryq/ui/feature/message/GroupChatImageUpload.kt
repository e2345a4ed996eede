package com.fenvovel.mryq.ui.feature.message

import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResponse
import com.fenvovel.mryq.network.NetworkResult
import java.io.File

private class GroupChatImageUpload(
    private val uploadManager: FileUploadManager,
    private val file: File
) {
    /**
     * Returns the manager's NetworkResult as it is, with no retry or mapping done here.
     */
    private suspend operator fun invoke(): NetworkResult<UploadResponse> {
        return uploadManager.uploadImage(file)
    }
}
