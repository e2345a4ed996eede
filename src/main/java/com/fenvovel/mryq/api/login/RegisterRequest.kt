/*
 * Holds a phone number, password and SMS code, with optional referral and share values that
 * default to null.
 */
package com.fenvovel.mryq.api.login

data class RegisterRequest(
    val phone: String,
    val password: String,
    val sms_code: String,
    val referral_code: String? = null,
    val share_slug: String? = null
)
