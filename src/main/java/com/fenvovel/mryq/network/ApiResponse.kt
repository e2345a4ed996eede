package com.fenvovel.mryq.network

/**
 * 统一响应格式：{ code, message, data, request_id, timestamp }
 * code=0 或 200 表示成功。
 */
data class ApiResponse<out T>(
    val code: Int,
    val data: T,
    val message: String? = null,
    val request_id: String? = null,
    val timestamp: Long? = null,
    val msg: String? = null
)
