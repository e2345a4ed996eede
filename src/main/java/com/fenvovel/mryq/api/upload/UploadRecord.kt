package com.fenvovel.mryq.api.upload

/**
 * 上传记录
 */
data class UploadRecord(
    val id: String,
    val filename: String,
    val url: String,
    val size: Long,
    val type: String,
    val folder: String,
    val created_at: String
)
