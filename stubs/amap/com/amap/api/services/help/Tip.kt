/*
 * Stand-in for the AMap search SDK's input tip, not the SDK: one suggested place.
 */
package com.amap.api.services.help

import com.amap.api.services.core.LatLonPoint

class Tip {
    var name: String? = null
    var address: String? = null
    var district: String? = null
    var adcode: String? = null
    var poiID: String? = null
    var point: LatLonPoint? = null
}
