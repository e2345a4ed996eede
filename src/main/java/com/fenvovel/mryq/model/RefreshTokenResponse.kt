/*
 * Carries a token string, a refresh_token string and an integer expires_in.
 */
package com.fenvovel.mryq.model

data class RefreshTokenResponse(
    val token: String,
    val refresh_token: String,
    val expires_in: Int
)
