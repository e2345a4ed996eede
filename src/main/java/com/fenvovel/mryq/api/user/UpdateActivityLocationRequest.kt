package com.fenvovel.mryq.api.user

/**
 * Holds activity location fields, each nullable, so any subset can be sent.
 */
data class UpdateActivityLocationRequest(
    val address: String? = null,
    val address_detail: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
