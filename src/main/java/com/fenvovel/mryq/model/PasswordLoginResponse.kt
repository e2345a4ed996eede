/*
 * Password login result; every field is nullable, so any may be absent.
 */
package com.fenvovel.mryq.model

data class PasswordLoginResponse(
    val token: String?,
    val refresh_token: String?,
    val user_id: String?,
    val is_new_user: Boolean?,
    val user_info: UserInfoResponse?
)
