/*
 * Retrofit endpoints for AI chat: create, list and close sessions, read a session's history and
 * send messages; each is a suspend call returning ApiResponse.
 */
package com.fenvovel.mryq.api.ai

import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AiChatApiService {
    /**
     * Defaults to an empty map as the body.
     */
    @POST("api/v1/chat/session")
    suspend fun createSession(@Body body: Map<String, String> = emptyMap()): ApiResponse<AiChatSession>

    /**
     * Defaults request limit 20 at offset 0.
     */
    @GET("ai/api/v1/chat/sessions")
    suspend fun getSessions(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): ApiResponse<AiChatSessionListResponse>

    /**
     * session_id is required here, unlike in AiChatSendMessageRequest.
     */
    @GET("ai/api/v1/chat/history")
    suspend fun getHistory(
        @Query("session_id") sessionId: String,
        @Query("limit") limit: Int = 20
    ): ApiResponse<AiChatHistoryResponse>

    @POST("ai/api/v1/chat/message")
    suspend fun sendMessage(@Body body: AiChatSendMessageRequest): ApiResponse<AiChatSendMessageResponse>

    /**
     * No body is sent and the reply data stays untyped.
     */
    @POST("ai/api/v1/home/ensure-onboarding")
    suspend fun ensureHomeOnboarding(): ApiResponse<Any?>

    @DELETE("api/v1/chat/session/{session_id}")
    suspend fun closeSession(@Path("session_id") sessionId: String): ApiResponse<Any?>
}
