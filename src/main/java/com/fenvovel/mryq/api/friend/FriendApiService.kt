package com.fenvovel.mryq.api.friend

import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 好友模块接口
 */
interface FriendApiService {
    // 好友列表；page / limit 为空时不发送，由服务端决定默认分页
    @GET("friends")
    suspend fun getFriends(
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null
    ): ApiResponse<FriendListResponse>

    // 周边趣友
    @GET("friends/nearby")
    suspend fun getNearbyFriends(
        @Query("lat") lat: String? = null,
        @Query("lng") lng: String? = null,
        @Query("radius") radius: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<NearbyFriendListResponse>

    // 搜索用户（scene 默认 friend）
    @GET("user/search")
    suspend fun searchUsers(
        @Query("keyword") keyword: String,
        @Query("scene") scene: String = "friend",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiResponse<UserSearchListResponse>

    // 发送好友申请
    @POST("friends/requests")
    suspend fun addFriend(@Body request: AddFriendRequest): ApiResponse<Any?>

    // 收到的好友申请
    @GET("friends/requests/received")
    suspend fun getReceivedFriendRequests(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiResponse<FriendRequestListResponse>

    // 发出的好友申请
    @GET("friends/requests/sent")
    suspend fun getSentFriendRequests(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ApiResponse<FriendRequestListResponse>

    // 接受好友申请
    @POST("friends/requests/{request_id}/accept")
    suspend fun acceptFriendRequest(@Path("request_id") requestId: String): ApiResponse<Any?>

    // 拒绝好友申请
    @POST("friends/requests/{request_id}/reject")
    suspend fun rejectFriendRequest(@Path("request_id") requestId: String): ApiResponse<Any?>
}
