/*
 * Request body carrying only the phone number for a password-reset code.
 */
package com.fenvovel.mryq.api.login

data class PasswordResetCodeRequest(val phone: String)
