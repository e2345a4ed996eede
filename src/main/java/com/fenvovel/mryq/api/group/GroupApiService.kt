package com.fenvovel.mryq.api.group

import com.fenvovel.mryq.model.InterestActivityListData
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 同趣（群组）模块接口
 */
interface GroupApiService {
    /**
     * 我组织的同趣活动
     * @param status 活动状态（可选，为空时不发送）
     */
    @GET("groups/owner/activities")
    suspend fun getOwnerActivities(
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): ApiResponse<InterestActivityListData>
}
