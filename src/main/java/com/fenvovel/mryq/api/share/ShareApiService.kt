/*
 * Two suspend Retrofit calls for sharing: createShare posts a ShareCreateRequest and returns
 * ShareCreateData, and consumeShare fetches share data by slug.
 */
package com.fenvovel.mryq.api.share

import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ShareApiService {
    @POST("share/create")
    suspend fun createShare(@Body request: ShareCreateRequest): ApiResponse<ShareCreateData>

    /**
     * The slug fills the {slug} path segment, so "abc" requests share/abc.
     */
    @GET("share/{slug}")
    suspend fun consumeShare(@Path("slug") slug: String): ApiResponse<ShareConsumeData>
}
