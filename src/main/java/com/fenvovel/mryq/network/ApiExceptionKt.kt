@file:JvmName("ApiExceptionKt")

package com.fenvovel.mryq.network

/** 仅以下业务码表示登录失效，应强制重新登录；其它看 message 是否属于鉴权错误。 */
private val AUTH_ERROR_CODES = setOf(401001, 401002, 401003)

/** message 中含以下关键字即视为鉴权错误。 */
private val AUTH_ERROR_KEYWORDS = listOf(
    "", "", "", "",
    "", "", "", ""
)

/** 判断 code 是否表示鉴权错误。 */
fun isAuthErrorCode(code: Int): Boolean = code in AUTH_ERROR_CODES

/** 判断 message 是否包含鉴权相关语义（忽略大小写）。 */
fun isAuthErrorMessage(message: String?): Boolean {
    val msg = message?.trim().orEmpty()
    if (msg.isBlank()) return false
    return AUTH_ERROR_KEYWORDS.any { msg.contains(it, ignoreCase = true) }
}

/** 仅当 code 为鉴权错误码，或 message 属于鉴权错误文案时，才视为需要强制登出。 */
fun shouldForceLogoutForApi(code: Int, message: String? = null): Boolean =
    isAuthErrorCode(code) || isAuthErrorMessage(message)

/**
 * 统一业务成功判定：code 为 0 或 200 视为成功。
 */
fun isApiSuccessCode(code: Int): Boolean = code == 200 || code == 0
