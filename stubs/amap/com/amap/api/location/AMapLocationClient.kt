/*
 * Stand-in for the AMap location SDK's AMapLocationClient, not the SDK: there is no positioning
 * device or AMap service here. startLocation reports one fix, on the main thread as the SDK does,
 * taken from Java system properties:
 *   amap.lat, amap.lng (GCJ-02, both required) and, optionally, amap.province, amap.city,
 *   amap.district, amap.street, amap.address, amap.poiName, amap.aoiName.
 * Without both coordinates it reports errorCode 13 (location failed), as the SDK does when it
 * has neither a GPS fix nor network positioning.
 */
package com.amap.api.location

import android.content.Context
import android.os.Handler
import android.os.Looper

class AMapLocationClient(context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private var option: AMapLocationClientOption = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null

    @Volatile
    var isStarted: Boolean = false
        private set

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun startLocation() {
        isStarted = true
        handler.post {
            if (!isStarted) return@post
            val location = readConfiguredLocation()
            if (option.isOnceLocation) isStarted = false
            listener?.onLocationChanged(location)
        }
    }

    fun stopLocation() {
        isStarted = false
    }

    fun onDestroy() {
        isStarted = false
        listener = null
        handler.removeCallbacksAndMessages(null)
    }

    /** Last known fix: the same configured position, or null when none is set. */
    val lastKnownLocation: AMapLocation?
        get() = readConfiguredLocation().takeIf { it.errorCode == 0 }

    private fun readConfiguredLocation(): AMapLocation {
        val lat = System.getProperty("amap.lat")?.trim()?.toDoubleOrNull()
        val lng = System.getProperty("amap.lng")?.trim()?.toDoubleOrNull()
        if (lat == null || lng == null) {
            return AMapLocation().apply {
                errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION
                errorInfo = "定位失败：无可用的定位信息"
            }
        }
        return AMapLocation(lat, lng).apply {
            errorCode = AMapLocation.LOCATION_SUCCESS
            errorInfo = "success"
            if (option.isNeedAddress) {
                province = System.getProperty("amap.province")
                city = System.getProperty("amap.city")
                district = System.getProperty("amap.district")
                street = System.getProperty("amap.street")
                address = System.getProperty("amap.address")
                poiName = System.getProperty("amap.poiName")
                aoiName = System.getProperty("amap.aoiName")
            }
        }
    }

    companion object {
        @Volatile
        var privacyShown: Boolean = false
            private set

        @Volatile
        var privacyAgreed: Boolean = false
            private set

        @JvmStatic
        fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
            privacyShown = isContains && isShow
        }

        @JvmStatic
        fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
            privacyAgreed = isAgree
        }
    }
}
