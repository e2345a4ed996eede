package com.fenvovel.mryq.api.upload

/**
 * 上传记录列表响应（列表 + 总数）
 */
data class UploadRecordsResponse(
    val list: List<UploadRecord>,
    val total: Int
)
