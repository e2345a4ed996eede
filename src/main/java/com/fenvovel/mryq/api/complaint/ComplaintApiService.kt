package com.fenvovel.mryq.api.complaint

import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface ComplaintApiService {
    /**
     * The relative path resolves against the Retrofit base URL, and the data is typed Any.
     */
    @POST("complaints")
    suspend fun createComplaint(
        @Body request: CreateComplaintRequest
    ): ApiResponse<Any>

    /**
     * Same endpoint as createComplaint, with the ReportScreen body (reporter type and category).
     */
    @POST("complaints")
    suspend fun create(
        @Body request: ComplaintReq
    ): ApiResponse<Any>
}
