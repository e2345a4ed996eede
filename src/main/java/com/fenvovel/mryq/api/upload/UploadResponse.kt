package com.fenvovel.mryq.api.upload

/**
 * 上传响应
 */
data class UploadResponse(
    val url: String,          // 文件路径
    val filename: String,     // 文件名
    val size: Long,           // 文件大小
    val type: String          // 媒体类型
)
