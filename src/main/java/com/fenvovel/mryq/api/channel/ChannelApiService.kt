/*
 * Retrofit endpoints for the user's channels and the channel pool, resolved against the client's
 * base URL. Create and update return the resulting ChannelItem. Delete, add and reorder return
 * untyped JSON data.
 */
package com.fenvovel.mryq.api.channel

import com.google.gson.JsonElement
import com.fenvovel.mryq.model.ChannelItem
import com.fenvovel.mryq.model.ChannelListData
import com.fenvovel.mryq.network.ApiResponse

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ChannelApiService {
    @GET("channels")
    suspend fun getMyChannels(): ApiResponse<ChannelListData>

    @GET("channels/pool")
    suspend fun getChannelPool(): ApiResponse<ChannelListData>

    @POST("channels")
    suspend fun createChannel(@Body body: CreateChannelRequest): ApiResponse<ChannelItem>

    @PUT("channels/{id}")
    suspend fun updateChannel(
        @Path("id") id: String,
        @Body body: UpdateChannelRequest,
    ): ApiResponse<ChannelItem>

    @DELETE("channels/{id}")
    suspend fun removeChannel(@Path("id") id: String): ApiResponse<JsonElement>

    @POST("channels/{id}/add")
    suspend fun addChannelToList(@Path("id") id: String): ApiResponse<JsonElement>

    /**
     * Sends the new order as a list of channel ids.
     */
    @PUT("channels/reorder")
    suspend fun reorderChannels(@Body body: ReorderChannelsRequest): ApiResponse<JsonElement>
}
