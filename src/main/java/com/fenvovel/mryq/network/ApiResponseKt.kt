@file:JvmName("ApiResponseKt")

package com.fenvovel.mryq.network

/**
 * 统一解包：code 为 0 或 200 时返回 Success(data)，否则以 ApiException(code, message) 作为 Error。
 * Success may carry null data even for a non-null T (Gson fills fields without null checks), so
 * callers keep their `data?.` / `data == null` handling.
 */
fun <T> ApiResponse<T>.unwrapApiResponse(): NetworkResult<T> {
    return if (isApiSuccessCode(code)) {
        NetworkResult.Success(data)
    } else {
        NetworkResult.Error(ApiException(code, message?.takeIf { it.isNotBlank() } ?: "请求失败($code)"))
    }
}

/**
 * Same as unwrapApiResponse, typed so that null data is an expected success.
 */
fun <T> ApiResponse<T>.unwrapApiResponseNullable(): NetworkResult<T?> {
    return if (isApiSuccessCode(code)) {
        NetworkResult.Success(data)
    } else {
        NetworkResult.Error(ApiException(code, message?.takeIf { it.isNotBlank() } ?: "请求失败($code)"))
    }
}

/**
 * Only the envelope code counts; the payload is dropped.
 */
fun ApiResponse<*>.unwrapApiResponseUnit(): NetworkResult<Unit> {
    return if (isApiSuccessCode(code)) {
        NetworkResult.Success(Unit)
    } else {
        NetworkResult.Error(ApiException(code, message?.takeIf { it.isNotBlank() } ?: "请求失败($code)"))
    }
}
