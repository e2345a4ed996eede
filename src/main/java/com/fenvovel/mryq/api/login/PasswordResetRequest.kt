/*
 * Password-reset body: phone, SMS code and the new password entered twice.
 */
package com.fenvovel.mryq.api.login

data class PasswordResetRequest(
    val phone: String,
    val sms_code: String,
    val new_password: String,
    val confirm_password: String,
)
