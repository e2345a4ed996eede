/*
 * Stand-in for the AMap location SDK's AMapLocation (com.amap.api:location), not the SDK: one
 * reported fix, or an error code with its text when there is none. errorCode 0 means success.
 */
package com.amap.api.location

class AMapLocation(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
) {
    var errorCode: Int = 0
    var errorInfo: String? = "success"
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var street: String? = null
    var address: String? = null
    var poiName: String? = null
    var aoiName: String? = null
    var cityCode: String? = null
    var adCode: String? = null

    companion object {
        const val LOCATION_SUCCESS = 0
        const val ERROR_CODE_FAILURE_LOCATION = 13
    }
}
