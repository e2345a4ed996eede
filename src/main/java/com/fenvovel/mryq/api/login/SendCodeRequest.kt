/*
 * Holds a phone number and a free-form type string, both required and non-null.
 */
package com.fenvovel.mryq.api.login

data class SendCodeRequest(
    val phone: String,
    val type: String
)
