/*
 * Stand-in for the AMap search SDK's LatLonPoint, not the SDK: a plain GCJ-02 coordinate pair.
 */
package com.amap.api.services.core

data class LatLonPoint(
    var latitude: Double,
    var longitude: Double,
)
