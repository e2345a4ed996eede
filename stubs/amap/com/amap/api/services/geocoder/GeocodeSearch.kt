/*
 * Stand-in for the AMap search SDK's GeocodeSearch, not the SDK: there is no AMap service here.
 * It answers only from what it is given, on the main thread as the SDK does, with code 1000:
 * - forward geocoding finds a place only when the name is itself a "lat,lng" pair; any other name
 *   gets an empty address list, as the SDK gives when nothing matches;
 * - reverse geocoding returns the given point's address as empty, with no nearby POIs, as the
 *   SDK does for a point it knows nothing about.
 */
package com.amap.api.services.geocoder

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint

class GeocodeSearch(context: Context) {

    interface OnGeocodeSearchListener {
        fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int)
        fun onGeocodeSearched(result: GeocodeResult?, rCode: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: OnGeocodeSearchListener? = null

    fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
        this.listener = listener
    }

    fun getFromLocationName(query: GeocodeQuery): List<GeocodeAddress> {
        val name = query.locationName?.trim().orEmpty()
        val parts = name.split(',', '，')
        if (parts.size != 2) return emptyList()
        val lat = parts[0].trim().toDoubleOrNull() ?: return emptyList()
        val lng = parts[1].trim().toDoubleOrNull() ?: return emptyList()
        return listOf(GeocodeAddress(name, LatLonPoint(lat, lng)))
    }

    fun getFromLocation(query: RegeocodeQuery): RegeocodeAddress = RegeocodeAddress("")

    fun getFromLocationNameAsyn(query: GeocodeQuery) {
        val result = GeocodeResult(query, getFromLocationName(query))
        handler.post { listener?.onGeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS) }
    }

    fun getFromLocationAsyn(query: RegeocodeQuery) {
        val result = RegeocodeResult(query, getFromLocation(query))
        handler.post { listener?.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS) }
    }

    companion object {
        const val AMAP = "autonavi"
        const val GPS = "gps"
    }
}
