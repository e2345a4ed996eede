/*
 * Tears down the picker's map when its effect leaves composition: it detaches the lifecycle
 * observer, pauses and destroys the MapView, then stops and destroys the location client. The map
 * and client calls sit in separate try blocks, so one failing call does not skip the later steps.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapView

internal class AmapPlacePickerDisposeMapView(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activeMapView: MapView,
    private val locationClient: MutableState<AMapLocationClient?>
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is detached before the map view is paused and destroyed.
        lifecycleOwner.lifecycle.removeObserver(observer)
        try {
            activeMapView.onPause()
        } catch (e: Exception) {
        }
        try {
            activeMapView.onDestroy()
        } catch (e: Exception) {
        }
        try {
            locationClient.value?.stopLocation()
            // `?.` reads the state again on each call, so a null client skips both calls.
            locationClient.value?.onDestroy()
        } catch (e: Exception) {
        }
    }

}
