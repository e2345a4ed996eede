package com.fenvovel.mryq.api.content

import com.fenvovel.mryq.network.isApiSuccessCode

/**
 * The comment-like envelope read without unwrapping; success follows the code (0 or 200).
 */
data class CommentLikeToggleResponse(
    val code: Int = 0,
    val data: CommentLikeData? = null,
    val message: String? = null,
    val msg: String? = null
) {
    val success: Boolean get() = isApiSuccessCode(code)

    fun displayMessage(fallback: String): String =
        listOfNotNull(message, msg).firstOrNull { it.isNotBlank() } ?: fallback
}
