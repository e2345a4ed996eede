/*
 * Keeps the place picker's selected coordinate in step with the map camera. It tells moves marked
 * as programmatic apart from user moves through MutableState flags shared with its owner. Only
 * `onCameraChangeFinish` does work: it records the target, then either clears
 * `isProgrammaticCameraMove` or turns off auto-centering and stops location updates.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.MutableState

import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng

internal class AmapPlacePickerCameraListener(
    private val hasPendingGpsCenter: MutableState<Boolean>,
    private val isProgrammaticCameraMove: MutableState<Boolean>,
    private val selectedLatLng: MutableState<LatLng?>,
    private val autoCenterEnabled: MutableState<Boolean>,
    private val locationClient: MutableState<AMapLocationClient?>
) : AMap.OnCameraChangeListener {
    override fun onCameraChange(cameraPosition: CameraPosition) {
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        // A null target ends the callback with no state changed.
        val t = cameraPosition.target ?: return
        val latLng = LatLng(t.latitude, t.longitude)
        // While waiting for the first GPS fix, ignore the map's default center
        if (hasPendingGpsCenter.value && isLikelyBeijingDefault(latLng)) {
            // The programmatic marker is cleared even though this position is dropped, so one
            // marker covers at most one finish event.
            isProgrammaticCameraMove.value = false
            return
        }
        selectedLatLng.value = latLng
        if (!isProgrammaticCameraMove.value) {
            // The user moved the map: stop following the location
            autoCenterEnabled.value = false
            // Errors from `stopLocation` are swallowed; by this point `selectedLatLng` and
            // `autoCenterEnabled` are already updated.
            try {
                locationClient.value?.stopLocation()
            } catch (e: Exception) {
            }
        } else {
            isProgrammaticCameraMove.value = false
        }
    }

}
