/*
 * Holds an activity location to create: address and coordinates required, detail optional.
 */
package com.fenvovel.mryq.api.user

data class CreateActivityLocationRequest(
    val address: String,
    val address_detail: String? = null,
    val latitude: Double,
    val longitude: Double
)
