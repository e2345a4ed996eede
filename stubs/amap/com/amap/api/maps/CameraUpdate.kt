/*
 * Stand-in for the AMap 3D map SDK's CameraUpdate/CameraUpdateFactory, not the SDK: a camera move
 * is the new target and/or zoom it asks for.
 */
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng

class CameraUpdate internal constructor(
    internal val target: LatLng?,
    internal val zoom: Float?,
) {
    internal fun applyTo(current: CameraPosition): CameraPosition =
        current.copy(target = target ?: current.target, zoom = zoom ?: current.zoom)
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}
