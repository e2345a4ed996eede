/*
 * Wraps the owner-activity endpoint of GroupApiService, created through NetworkManager.create, in
 * a suspend function that returns NetworkResult through the inherited apiCall.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.group.GroupApiService
import com.fenvovel.mryq.model.InterestActivityListData
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

class GroupRemoteRepository : BaseRemoteRepository() {
    private val apiService: GroupApiService = NetworkManager.create(GroupApiService::class.java)

    /**
     * 获取我组织的同趣活动
     */
    suspend fun getOwnerActivities(
        status: String? = null,
        page: Int = 1,
        size: Int = 10
    ): NetworkResult<InterestActivityListData> {
        return apiCall {
            // A null status is forwarded unchanged, and paging defaults to page 1 with 10 items.
            apiService.getOwnerActivities(status, page, size)
        }
    }
}
