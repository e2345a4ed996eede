/*
 * Stand-in for the AMap 3D map SDK's AMap controller, not the SDK: it renders nothing. It keeps
 * the camera position; a camera move sets it at once and tells the camera listener, as the SDK
 * does once a move settles.
 */
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng

class AMap internal constructor() {

    interface OnCameraChangeListener {
        fun onCameraChange(cameraPosition: CameraPosition)
        fun onCameraChangeFinish(cameraPosition: CameraPosition)
    }

    private var cameraListener: OnCameraChangeListener? = null

    /** The SDK opens on Beijing (Tiananmen) at zoom 10 before any camera move. */
    var cameraPosition: CameraPosition = CameraPosition(LatLng(39.90923, 116.397428), 10f)
        private set

    fun setOnCameraChangeListener(listener: OnCameraChangeListener?) {
        cameraListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        cameraListener?.onCameraChange(cameraPosition)
        cameraListener?.onCameraChangeFinish(cameraPosition)
    }
}
