package com.fenvovel.mryq.api.notification

import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 通知模块接口
 */
interface NotificationApiService {
    /**
     * 通知列表
     * @param type 通知类型（如 comment_received / like_received），为空时返回全部
     */
    @GET("notifications")
    suspend fun getNotificationList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("type") type: String? = null
    ): ApiResponse<NotificationListResponse>
}
