/*
 * Stand-in for the AMap search SDK's geocoding queries, not the SDK.
 */
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

class GeocodeQuery(
    val locationName: String?,
    val city: String?,
)

class RegeocodeQuery(
    val point: LatLonPoint?,
    val radius: Float,
    val latLonType: String?,
) {
    var poiType: String? = null
    var extensions: String? = null
}
