package com.fenvovel.mryq.api.interest

import com.fenvovel.mryq.model.TagItem
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 兴趣标签模块接口
 */
interface InterestApiService {
    /**
     * 兴趣标签列表接口
     * @param category 分类（可选）
     */
    @GET("interest/tags")
    suspend fun getInterestTags(
        @Query("category") category: String? = null
    ): ApiResponse<List<TagItem>>

    // 活动分类标签接口
    @GET("interest/tags")
    suspend fun getActivityCategoryTags(
        @Query("tag_type") tagType: String = "activity_category" // 默认传活动分类类型
    ): ApiResponse<List<ActivityCategoryTag>>

    /**
     * 朋友推荐接口
     * @param matchType 匹配类型（可选，默认空字符串）
     * @param page 页码（默认1）
     * @param limit 每页条数（默认10）
     */
    @GET("interest/friend-recommend")
    suspend fun getFriendRecommend(
        @Query("match_type") matchType: String = "",
        @Query("page") page: Int? = 1,
        @Query("limit") limit: Int? = 10
    ): ApiResponse<FriendRecommendResponse>

    /**
     * 推荐趣友：与 getFriendRecommend 同一接口，size 作为 limit 发送。
     */
    @GET("interest/friend-recommend")
    suspend fun getRecommendFriends(
        @Query("page") page: Int = 1,
        @Query("limit") size: Int = 10
    ): ApiResponse<FriendRecommendResponse>
}
