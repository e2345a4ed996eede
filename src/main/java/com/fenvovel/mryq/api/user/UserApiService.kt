/*
 * Declares the Retrofit contract for the user module. Each suspend method maps one HTTP call for
 * profile data, interests, location, saved activity locations, social stats, the blacklist,
 * real-name verification, mall addresses, the invite code or daily check-in. Retrofit builds the
 * implementation from these annotations, so every call must run inside a coroutine, and each
 * result arrives wrapped in ApiResponse. Paths are relative and resolve against the base URL the
 * Retrofit instance was built with. The paged lists share one pattern: page defaults to 1 and
 * limit to 10 unless the caller passes other values.
 */
package com.fenvovel.mryq.api.user

import com.fenvovel.mryq.model.AddressListResponse
import com.fenvovel.mryq.model.InviteCodeResponse
import com.fenvovel.mryq.model.UpdateAvatarRequest
import com.fenvovel.mryq.model.UpdateUserInfoRequest
import com.fenvovel.mryq.model.UserInfoResponse
import com.fenvovel.mryq.model.UserSocialStatsResponse
import com.fenvovel.mryq.model.UserSummaryResponse
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * A query parameter typed String? and left null is dropped from the URL by Retrofit, so
 * getUserInfo(), getUserSummary() and getUserSocialStats() called without an argument send no
 * user_id at all. The status default in getUserContentCounts goes out as one value,
 * active,published,approved, rather than as three separate parameters.
 */
interface UserApiService {

    // ==================== 用户信息管理 ====================

    /**
     * 获取用户信息
     * GET user/info
     */
    @GET("user/info")
    suspend fun getUserInfo(@Query("user_id") userId: String? = null): ApiResponse<UserInfoResponse>

    /**
     * 更新用户信息
     * PUT user/info
     */
    @PUT("user/info")
    suspend fun updateUserInfo(@Body request: UpdateUserInfoRequest): ApiResponse<UserInfoResponse>

    /**
     * 更新用户头像
     * POST user/avatar
     */
    @POST("user/avatar")
    suspend fun updateAvatar(@Body request: UpdateAvatarRequest): ApiResponse<UserInfoResponse>

    /**
     * 更新用户偏好
     * PUT user/interest
     */
    @PUT("user/interest")
    suspend fun updateUserInterests(@Body request: UpdateUserInterestRequest): ApiResponse<Unit>

    /**
     * 更新用户位置
     * PUT user/location
     */
    @PUT("user/location")
    suspend fun updateUserLocation(@Body request: UpdateUserLocationRequest): ApiResponse<Unit>

    /**
     * 获取用户首页综合数据
     * GET user/summary
     */
    @GET("user/summary")
    suspend fun getUserSummary(@Query("user_id") userId: String? = null): ApiResponse<com.fenvovel.mryq.model.UserSummaryResponse>

    /**
     * 获取用户内容数量统计
     * GET user/content-counts
     */
    @GET("user/content-counts")
    suspend fun getUserContentCounts(
        @Query("user_id") userId: String,
        @Query("status") status: String = "active,published,approved"
    ): ApiResponse<UserContentCountsResponse>

    /**
     * Fetches one page of favorites from GET user/favorites. A null type leaves the type parameter
     * out of the URL, so no category filter is sent. Page and limit go out as 1 and 10 unless the
     * caller overrides them.
     */
    @GET("user/favorites")
    suspend fun getUserFavorites(
        @Query("type") type: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<UserFavoritesResponse>

    /**
     * 获取活动地点列表
     * GET user/activity-locations
     */
    @GET("user/activity-locations")
    suspend fun getActivityLocations(): ApiResponse<ActivityLocationListResponse>

    /**
     * 新增活动地点
     */
    @POST("user/activity-locations")
    suspend fun createActivityLocation(@Body request: CreateActivityLocationRequest): ApiResponse<ActivityLocationDto>

    /**
     * Loads one saved activity location from GET user/activity-locations/{locationId}. Retrofit
     * URL-encodes locationId into the path, so an id that contains a slash stays a single path
     * segment.
     */
    @GET("user/activity-locations/{locationId}")
    suspend fun getActivityLocationDetail(@Path("locationId") locationId: String): ApiResponse<ActivityLocationDto>

    /**
     * Updates a saved location. The id travels in the path and the changes travel in the JSON
     * body, and the server's updated ActivityLocationDto comes back.
     */
    @PUT("user/activity-locations/{locationId}")
    suspend fun updateActivityLocation(
        @Path("locationId") locationId: String,
        @Body request: UpdateActivityLocationRequest
    ): ApiResponse<ActivityLocationDto>

    /**
     * Removes a saved location. The response data is typed Any, so callers get no model back and
     * judge the outcome from the ApiResponse wrapper alone.
     */
    @DELETE("user/activity-locations/{locationId}")
    suspend fun deleteActivityLocation(@Path("locationId") locationId: String): ApiResponse<Any>

    // ==================== 社交功能 ====================

    /**
     * 获取用户社交统计数据
     * GET user/social-stats
     */
    @GET("user/social-stats")
    suspend fun getUserSocialStats(@Query("user_id") userId: String? = null): ApiResponse<UserSocialStatsResponse>

    // ==================== 黑名单管理 ====================

    /**
     * 添加用户到黑名单
     * POST user/blacklist
     */
    @POST("user/blacklist")
    suspend fun addToBlacklist(@Body request: BlacklistAddRequest): ApiResponse<Any?> // 返回值可能为空

    /**
     * 将用户从黑名单中移除
     * DELETE user/blacklist/{userId}
     */
    @DELETE("user/blacklist/{userId}")
    suspend fun removeFromBlacklist(@Path("userId") userId: String): ApiResponse<Any?> // 返回值可能为空

    /**
     * 获取黑名单列表
     * GET user/blacklist
     */
    @GET("user/blacklist")
    suspend fun getBlacklist(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<BlacklistListResponse>

    // ==================== 实名认证 ====================


    /**
     * 提交实名认证
     * POST user/real-name-verify
     */
    @POST("user/real-name-verify")
    suspend fun verifyRealName(@Body request: RealNameVerifyRequest): ApiResponse<Unit>

    /**
     * 查看实名认证状态
     * GET user/real-name-status
     */
    @GET("user/real-name-status")
    suspend fun getRealNameStatus(): ApiResponse<RealNameStatusResponse>


    // ==================== 地址管理 ====================

    /**
     * 获取地址列表
     * GET mall/addresses
     */
    @GET("mall/addresses")
    suspend fun getAddresses(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<AddressListResponse>


    /**
     * 删除地址
     * DELETE mall/addresses/{id}
     */
    @DELETE("mall/addresses/{id}")
    suspend fun deleteAddress(@Path("id") id: String): ApiResponse<Any?> // 返回值可能为空

    // ==================== 邀请/佣金 ====================

    /**
     * 获取用户邀请码
     * GET commission/invite-code
     */
    @GET("commission/invite-code")
    suspend fun getInviteCode(): ApiResponse<InviteCodeResponse>

    // ==================== 打卡相关 ====================

    /**
     * 每日打卡
     * POST user/checkin
     */
    @POST("user/checkin")
    suspend fun dailyCheckin(): ApiResponse<DailyCheckinResponse>

    /**
     * 获取打卡记录
     * GET user/checkin/records
     */
    @GET("user/checkin/records")
    suspend fun getCheckinRecords(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<CheckinRecordsResponse>

}
