/*
 * Checks whether a coordinate pair may be uploaded. It rejects a zero in either component, values
 * outside the valid ranges, and points within 0.01 degrees of the fixed pair. rejectReason repeats
 * the same checks in the same order to name the failure, and returns null exactly when
 * isAcceptableForUpload returns true.
 */
package com.talsatec.silverhair.manager

import kotlin.math.abs

/**
 * 定位与坐标校验（坐标系以高德 GCJ-02 为准）。
 */
object LocationCoordinateValidator {

    private const val EMULATOR_LAT = 37.4219983
    private const val EMULATOR_LNG = -122.0840

    /** 是否为模拟器默认坐标（误差 0.01 以内） */
    fun isEmulatorOrMockLocation(lat: Double, lng: Double): Boolean =
        abs(lat - EMULATOR_LAT) < 0.01 && abs(lng - EMULATOR_LNG) < 0.01

    /** 是否允许上报 user/location */
    fun isAcceptableForUpload(lat: Double, lng: Double): Boolean {
        // A zero in either axis is rejected, including real points on the equator or the prime
        // meridian.
        if (lat == 0.0 || lng == 0.0) return false
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return false
        if (isEmulatorOrMockLocation(lat, lng)) return false
        return true
    }

    fun rejectReason(lat: Double, lng: Double): String? {
        if (lat == 0.0 || lng == 0.0) return "坐标为 0"
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return "坐标超出合法范围"

        if (isEmulatorOrMockLocation(lat, lng)) {
            return "疑似模拟器默认坐标(37.42,-122.08)，不可上报"
        }

        return null
    }
}
