package com.fenvovel.mryq.api.social

import com.fenvovel.mryq.model.FollowerListData
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

// 关注 API
interface SocialApiService {
    // 获取粉丝列表
    @GET("user/followers")
    suspend fun getFollowers(
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): ApiResponse<FollowerListData>

    // 获取关注列表
    @GET("user/following")
    suspend fun getFollowing(
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): ApiResponse<FollowerListData>

    // 关注用户
    @POST("content/follow")
    suspend fun followUser(@Body body: Map<String, String>): ApiResponse<Any>

    // 取消关注
    @DELETE("content/follow/{id}")
    suspend fun unfollowUser(@Path("id") id: String): ApiResponse<Any>
}
