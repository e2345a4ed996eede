/*
 * Distance choices whose radiusKm is whole kilometres, null only for ALL.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

enum class NearbyDistanceFilter(val label: String, val radiusKm: Int?) {
    ALL("不限", null),
    KM1("1公里", 1),
    KM3("3公里", 3),
    KM5("5公里", 5)
}
