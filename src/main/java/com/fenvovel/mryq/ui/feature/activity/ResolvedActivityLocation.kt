package com.fenvovel.mryq.ui.feature.activity

/**
 * commonLocationId is null unless supplied. Equality compares every field, coordinates included.
 */
data class ResolvedActivityLocation(
    val name: String,
    val address: String,
    val detail: String,
    val latitude: Double,
    val longitude: Double,
    val commonLocationId: String? = null
)
