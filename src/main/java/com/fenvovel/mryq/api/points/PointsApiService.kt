/*
 * Declares a Retrofit suspend call that fetches the points summary.
 */
package com.fenvovel.mryq.api.points

import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.GET

interface PointsApiService {
    @GET("points/points")
    suspend fun getPoints(): ApiResponse<PointsInfoResponse>
}
