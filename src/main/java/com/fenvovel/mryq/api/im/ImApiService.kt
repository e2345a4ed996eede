package com.fenvovel.mryq.api.im

import com.fenvovel.mryq.network.ApiResponse
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 即时通讯（群聊）接口。
 * Payloads are read as raw JsonElement because callers accept several key spellings
 * (list/messages/data, conversation_id/id, …).
 */
interface ImApiService {

    // 会话列表
    @GET("im/conversations")
    suspend fun getConversations(): ApiResponse<JsonElement?>

    // 会话详情（name / title / group_name, announcement）
    @GET("im/conversations/{conversation_id}")
    suspend fun getConversation(
        @Path("conversation_id") conversationId: String
    ): ApiResponse<JsonElement?>

    // 会话消息，服务端按时间倒序返回
    @GET("im/conversations/{conversation_id}/messages")
    suspend fun getMessages(
        @Path("conversation_id") conversationId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<JsonElement?>

    /**
     * 发送消息。message_type 区分 text / image / video / activity，内容放在 content 里；
     * 返回的 data 含 message_id。
     */
    @POST("im/conversations/{conversation_id}/messages")
    suspend fun sendTextMessage(
        @Path("conversation_id") conversationId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiResponse<JsonElement?>

    /**
     * 发送语音消息：与文本消息同一接口，message_type 为 voice，voice 与 duration 在顶层。
     */
    @POST("im/conversations/{conversation_id}/messages")
    suspend fun sendVoiceMessage(
        @Path("conversation_id") conversationId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiResponse<JsonElement?>

    // 群成员列表
    @GET("im/groups/{group_id}/members")
    suspend fun getGroupMembers(
        @Path("group_id") groupId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 100
    ): ApiResponse<JsonElement?>

    // 我加入的群
    @GET("im/groups/my")
    suspend fun getUserGroups(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<JsonElement?>

    /**
     * 群列表。该接口的 data 本身又是一层 { code, message, data } 信封，调用方取 .data 后再解包。
     */
    @GET("im/groups")
    suspend fun getGroups(
        @Query("page") page: Int = 1,
        @Query("size") size: Int? = null,
        @Query("page_size") pageSize: Int? = null
    ): ApiResponse<@JvmSuppressWildcards ApiResponse<JsonElement?>>

    // 附近的群
    @GET("im/groups/nearby")
    suspend fun getNearGroups(
        @Query("lat") lat: String,
        @Query("lng") lng: String,
        @Query("distance") distance: Int? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiResponse<JsonElement?>
}
