/*
 * Registers this Android device's push token with the server, attaching the last stored location,
 * and reports only success or failure through apiCallUnit.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.push.PushApiService
import com.fenvovel.mryq.api.push.RegisterPushDeviceRequest
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

class PushRemoteRepository : BaseRemoteRepository() {
    private val apiService = NetworkManager.create(PushApiService::class.java)

    suspend fun registerDevice(deviceToken: String): NetworkResult<Unit> {
        // The stored pair is read as latitude first and longitude second; when no location is
        // stored, both coordinates are sent as null.
        val loc = AuthStorage.getLastLatLng()
        return apiCallUnit {
            apiService.registerDevice(
                RegisterPushDeviceRequest(
                    device_token = deviceToken,
                    device_type = "android",
                    longitude = loc?.second,
                    latitude = loc?.first
                )
            )
        }
    }
}
