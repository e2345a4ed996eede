/*
 * Stand-in for the AMap search SDK's PoiItem, not the SDK: a named place at a point.
 */
package com.amap.api.services.core

class PoiItem(
    val poiId: String?,
    val latLonPoint: LatLonPoint?,
    val title: String?,
    val snippet: String?,
) {
    var distance: Int = -1
}
