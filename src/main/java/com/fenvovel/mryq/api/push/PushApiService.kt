/*
 * Registers a push device token through a POST whose body is a RegisterPushDeviceRequest, and
 * leaves the response payload untyped as a JsonElement.
 */
package com.fenvovel.mryq.api.push

import com.google.gson.JsonElement
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface PushApiService {
    @POST("push/device")
    suspend fun registerDevice(
        @Body request: RegisterPushDeviceRequest
    ): ApiResponse<JsonElement>
}
