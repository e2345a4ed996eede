/*
 * Stand-in for the AMap 3D map SDK's LatLng, not the SDK: a plain GCJ-02 coordinate pair with
 * value equality.
 */
package com.amap.api.maps.model

data class LatLng(
    @JvmField val latitude: Double,
    @JvmField val longitude: Double,
)
