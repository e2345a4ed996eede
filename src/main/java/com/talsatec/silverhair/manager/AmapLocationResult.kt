/*
 * Turns an AMap location fix into a plain result, or null when the fix carries an error code or
 * its coordinates fail the upload check. Text fields are trimmed, and whitespace-only values
 * become null. City and name fall back to other fields when they are empty.
 */
package com.talsatec.silverhair.manager

import com.amap.api.location.AMapLocation

data class AmapLocationResult(
    val lat: Double,
    val lng: Double,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val address: String? = null,
    val name: String? = null
) {
    companion object {
        fun fromAmap(loc: AMapLocation): AmapLocationResult? {
            // A nonzero errorCode marks a failed fix, which is dropped instead of being returned
            // with its coordinates.
            if (loc.errorCode != 0) return null
            if (!LocationCoordinateValidator.isAcceptableForUpload(loc.latitude, loc.longitude)) {
                return null
            }
            val province = loc.province?.trim()?.takeIf { it.isNotBlank() }
            val district = loc.district?.trim()?.takeIf { it.isNotBlank() }
            // For example, a city of "  " with a district of "Haidian" yields the city "Haidian";
            // if both are blank, the city is null.
            val city = loc.city?.trim()?.takeIf { it.isNotBlank() } ?: district
            val address = loc.address?.trim()?.takeIf { it.isNotBlank() }
            // Name falls back from POI to street to AOI, then to the district
            val name = loc.poiName?.trim()?.takeIf { it.isNotBlank() }
                ?: loc.street?.trim()?.takeIf { it.isNotBlank() }
                ?: loc.aoiName?.trim()?.takeIf { it.isNotBlank() }
                ?: district
            // Latitude and longitude are copied as reported, since they already passed the
            // validator.
            return AmapLocationResult(
                lat = loc.latitude,
                lng = loc.longitude,
                province = province,
                city = city,
                district = district,
                address = address,
                name = name
            )
        }
    }
}
