/*
 * Stand-in for the AMap search SDK's geocoding results, not the SDK: plain holders.
 */
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem

class GeocodeAddress(
    val formatAddress: String?,
    val latLonPoint: LatLonPoint?,
) {
    var province: String? = null
    var city: String? = null
    var district: String? = null
}

class GeocodeResult(
    val geocodeQuery: GeocodeQuery?,
    val geocodeAddressList: List<GeocodeAddress>,
)

class RegeocodeAddress(
    val formatAddress: String?,
) {
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var township: String? = null
    var pois: List<PoiItem> = emptyList()
}

class RegeocodeResult(
    val regeocodeQuery: RegeocodeQuery?,
    val regeocodeAddress: RegeocodeAddress?,
)
