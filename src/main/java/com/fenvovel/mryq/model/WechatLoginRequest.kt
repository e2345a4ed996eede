package com.fenvovel.mryq.model

/**
 * 微信登录请求 DTO。
 */
data class WechatLoginRequest(
    val code: String,
    /** 端标识，默认 android */
    val platform: String = "android"
)
