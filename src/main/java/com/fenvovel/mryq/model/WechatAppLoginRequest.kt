/*
 * Carries the login code plus an optional invite code and a string map of device details.
 */
package com.fenvovel.mryq.model

data class WechatAppLoginRequest(
    val code: String,
    val invite_code: String? = null,
    val device_info: Map<String, String>? = null
)
