/*
 * Bundles a place name and address with nearby POI items, empty by default.
 */
package com.fenvovel.mryq.ui.feature.activity

internal data class RegeocodeInfo(
    val name: String,
    val address: String,
    val nearbyPois: List<NearbyPoiItem> = emptyList(),
)
