/*
 * Sends an AiActivityRequest to the workflow run endpoint as a suspend Retrofit call and returns
 * the unparsed JSON reply.
 */
package com.fenvovel.mryq.api.ai

import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface AiApiService {
    @Headers(
        "Authorization: Bearer YOUR_API_KEY",
        "Accept-Charset: utf-8",
        "Content-Type: application/json;charset=utf-8"
    )
    @POST
    suspend fun runWorkflow(
        @Url url: String = "http://203.0.113.10:7055/v1/workflows/run",
        @Body request: AiActivityRequest
    ): JsonElement
}
