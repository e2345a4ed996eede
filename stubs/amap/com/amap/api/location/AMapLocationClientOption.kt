/*
 * Stand-in for the AMap location SDK's AMapLocationClientOption, not the SDK: plain settings that
 * the stand-in client keeps and mostly ignores.
 */
package com.amap.api.location

class AMapLocationClientOption {

    enum class AMapLocationMode {
        Battery_Saving,
        Device_Sensors,
        Hight_Accuracy,
    }

    var locationMode: AMapLocationMode = AMapLocationMode.Hight_Accuracy
    var isOnceLocation: Boolean = false
    var isOnceLocationLatest: Boolean = false
    var isNeedAddress: Boolean = true
    var httpTimeOut: Int = 30_000
    var interval: Long = 2_000L
}
