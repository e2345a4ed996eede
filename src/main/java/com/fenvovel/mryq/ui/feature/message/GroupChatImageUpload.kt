/*
 * Uploads one chat image. uploadImageFile builds a GroupChatImageUpload around a FileUploadManager
 * and a File, and invoking it returns the manager's uploadImage NetworkResult as is, with no extra
 * handling.
 */
package com.fenvovel.mryq.ui.feature.message

import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResponse
import com.fenvovel.mryq.network.NetworkResult
import java.io.File

internal class GroupChatImageUpload(
    private val uploadManager: FileUploadManager,
    private val file: File
) {
    suspend operator fun invoke(): NetworkResult<UploadResponse> {
        return uploadManager.uploadImage(file)
    }
}

/** 上传一张聊天图片（upload/image）。 */
internal suspend fun uploadImageFile(uploadManager: FileUploadManager, file: File): NetworkResult<UploadResponse> =
    GroupChatImageUpload(uploadManager, file)()
