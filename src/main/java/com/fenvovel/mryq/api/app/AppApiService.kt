/*
 * Asks the backend for the status of the given app version string, wrapped in ApiResponse.
 */
package com.fenvovel.mryq.api.app

import com.fenvovel.mryq.network.ApiResponse

import retrofit2.http.GET
import retrofit2.http.Query

interface AppApiService {
    @GET("app/version-status")
    suspend fun getVersionStatus(
        @Query("version") version: String,
    ): ApiResponse<AppVersionStatusData>
}
