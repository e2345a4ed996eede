package com.fenvovel.mryq.model

/**
 * 微信登录响应 DTO。
 */
data class WechatLoginResponse(
    val expires_in: Int?,
    val is_new_user: Boolean?,
    val need_bind_phone: Boolean?,
    val refresh_token: String?,
    val token: String?,
    val user_id: String?,
    val user_info: UserInfoResponse?
)
