/*
 * Stand-in for the AMap 3D map SDK's CameraPosition, not the SDK: the point the map looks at and
 * its zoom, tilt and bearing.
 */
package com.amap.api.maps.model

data class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Float,
    @JvmField val tilt: Float = 0f,
    @JvmField val bearing: Float = 0f,
)
