/*
 * Holds a phone number and SMS code; the referral and share values default to null, so callers may
 * omit them.
 */
package com.fenvovel.mryq.api.login

data class PhoneLoginRequest(
    val phone: String,
    val sms_code: String,
    val referral_code: String? = null,
    val share_slug: String? = null
)
