/*
 * Holds one resolved place: venue and address text, coordinates, and an optional commonLocationId
 * that defaults to null.
 */
package com.fenvovel.mryq.ui.feature.activity

data class ResolvedActivityLocation(
    val venue: String,
    val address: String,
    val addressDetail: String,
    val latitude: Double,
    val longitude: Double,
    val commonLocationId: String? = null
)
