/*
 * Pairs a nearby place's name and address with its map coordinates.
 */
package com.fenvovel.mryq.ui.feature.activity

import com.amap.api.maps.model.LatLng

internal data class NearbyPoiItem(
    val name: String,
    val address: String,
    val latLng: LatLng
)
