package com.fenvovel.mryq.api.upload

/**
 * 从 Uri 上传的结果（FileUploadManager.uploadFile(context, uri, …) / uploadImageFromUri）。
 * Abstract rather than sealed: some callers handle only Success and Error, others Loading too.
 */
abstract class UploadResult {
    data class Success(val data: UploadedFile) : UploadResult() {
        val url: String get() = data.url
    }

    data class Error(val exception: Exception) : UploadResult() {
        val message: String get() = exception.message?.takeIf { it.isNotBlank() } ?: "上传失败"
    }

    object Loading : UploadResult()
}

/**
 * 已上传文件。The upload response carries no separate id, so file_id is the file URL.
 */
data class UploadedFile(
    val file_id: String,
    val url: String,
    val filename: String,
    val size: Long,
    val type: String
)
