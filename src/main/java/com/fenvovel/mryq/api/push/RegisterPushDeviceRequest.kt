/*
 * Request body for push registration; the device type defaults to "android" and the coordinates
 * are optional.
 */
package com.fenvovel.mryq.api.push

data class RegisterPushDeviceRequest(
    val device_token: String,
    val device_type: String = "android",
    val longitude: Double? = null,
    val latitude: Double? = null
)
