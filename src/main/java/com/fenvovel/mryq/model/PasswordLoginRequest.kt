/*
 * Holds a phone and a password as plain strings, both required.
 */
package com.fenvovel.mryq.model

data class PasswordLoginRequest(
    val phone: String,
    val password: String
)
