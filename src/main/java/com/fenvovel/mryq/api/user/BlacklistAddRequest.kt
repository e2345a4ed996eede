package com.fenvovel.mryq.api.user

/**
 * 拉黑请求体，键名为 `user_id`。
 */
data class BlacklistAddRequest(
    val user_id: String
)
