/*
 * Fetches one page of square content through a single service call, wrapped by the base class's
 * apiCall into a NetworkResult of SquareData.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.social.SquareApiService
import com.fenvovel.mryq.model.SquareData
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

/**
 * 广场远程数据仓库
 * 负责处理广场相关的API调用
 */
class SquareRemoteRepository : BaseRemoteRepository() {
    
    private val apiService = NetworkManager.create(SquareApiService::class.java)
    
    /**
     * 获取广场内容
     * @param feedType 内容流类型
     * @param lat 纬度
     * @param lng 经度
     * @param radius 范围
     */
    suspend fun getSquareContent(
        page: Int = 1,
        limit: Int = 10,
        feedType: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        radius: String? = null
    ): NetworkResult<SquareData> {
        return apiCall {
            // The defaults request page 1 with 10 items. feedType, lat, lng and radius are passed
            // through unchanged, so nulls reach the service as they are.
            apiService.getSquareContent(page, limit, feedType, lat, lng, radius)
        }
    }
}
