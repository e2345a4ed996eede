/*
 * Holds required latitude and longitude, with optional province and city names.
 */
package com.fenvovel.mryq.api.user

data class UpdateUserLocationRequest(
    val location_lat: Double,
    val location_lng: Double,
    val province: String? = null,
    val city: String? = null
)
