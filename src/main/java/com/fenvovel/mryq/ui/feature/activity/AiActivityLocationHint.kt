/*
 * Holds optional location details for an activity: every field defaults to null, and the
 * coordinates-provided flag defaults to false separately from latitude and longitude.
 */
package com.fenvovel.mryq.ui.feature.activity

data class AiActivityLocationHint(
    val resolveVenue: String? = null,
    val backendLocationId: String? = null,
    val backendName: String? = null,
    val backendAddress: String? = null,
    val backendDetail: String? = null,
    val backendLatitude: Double? = null,
    val backendLongitude: Double? = null,
    val backendCoordinatesProvided: Boolean = false
)
