/*
 * Login result extending BaseResponse, with tokens, user id, new-user flags and profile, all
 * nullable.
 */
package com.fenvovel.mryq.model

data class LoginResponse(
    val data: LoginData?,
    val token: String?,
    val refresh_token: String?,
    val user_id: String?,
    val is_new_user: Boolean?,
    val user_info: UserInfoResponse?
) : BaseResponse()
