/*
 * Carries the real name and ID card number, both required non-null.
 */
package com.fenvovel.mryq.api.user

data class RealNameVerifyRequest(
    val real_name: String,
    val id_card_number: String
)
