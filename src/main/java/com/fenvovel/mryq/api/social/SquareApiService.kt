/*
 * Fetches one page of square content through a suspend Retrofit call, optionally filtered by feed
 * type and by a location with a radius.
 */
package com.fenvovel.mryq.api.social

import com.fenvovel.mryq.model.SquareData
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 广场内容 API
 */
interface SquareApiService {
    /**
     * Retrofit leaves null query values out of the URL, so a call using only defaults asks for
     * page 1 with 10 items and no filters.
     */
    @GET("content/square")
    suspend fun getSquareContent(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10,
        @Query("feedType") feedType: String? = null,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
        @Query("radius") radius: String? = null
    ): ApiResponse<SquareData>
}
