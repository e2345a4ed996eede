/*
 * Stand-in for the AMap location SDK's AMapLocationListener, not the SDK.
 */
package com.amap.api.location

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}
