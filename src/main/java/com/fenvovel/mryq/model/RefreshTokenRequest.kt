package com.fenvovel.mryq.model

// 刷新令牌请求参数
data class RefreshTokenRequest(
    val refresh_token: String
)
