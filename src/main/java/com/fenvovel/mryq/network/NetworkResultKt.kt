@file:JvmName("NetworkResultKt")

package com.fenvovel.mryq.network

/**
 * 错误文案：异常自带的 message（可能为空串，调用方用 ifBlank 兜底）。
 * The TIMEOUT / NETWORK_ERROR markers stay as they are, so isTimeoutError still recognizes a
 * stored message.
 */
fun NetworkResult.Error.errorMessage(): String = exception.message?.trim().orEmpty()

/**
 * 业务码：仅 ApiException 携带，其它异常（网络、解析）返回 -1。
 */
fun NetworkResult.Error.businessCode(): Int = (exception as? ApiException)?.code ?: -1
