/*
 * Exposes the channel endpoints of ChannelApiService as suspend calls that each return a
 * NetworkResult, passing every service call through the apiCall or apiCallUnit helper inherited
 * from BaseRemoteRepository. All methods share one service instance and keep no other state, so
 * they can be called in any order.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.channel.ChannelApiService
import com.fenvovel.mryq.api.channel.CreateChannelRequest
import com.fenvovel.mryq.api.channel.ReorderChannelsRequest
import com.fenvovel.mryq.api.channel.UpdateChannelRequest
import com.fenvovel.mryq.model.ChannelItem
import com.fenvovel.mryq.model.ChannelListData
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

/**
 * 专栏远程仓库
 */
class ChannelRemoteRepository : BaseRemoteRepository() {

    /**
     * Created once per repository from NetworkManager and reused by every method below.
     */
    private val apiService = NetworkManager.create(ChannelApiService::class.java)

    /**
     * 获取我的专栏列表
     */
    suspend fun getMyChannels(): NetworkResult<ChannelListData> {
        return apiCall { apiService.getMyChannels() }
    }

    /**
     * 获取专栏池
     */
    suspend fun getChannelPool(): NetworkResult<ChannelListData> {
        return apiCall { apiService.getChannelPool() }
    }

    /**
     * 创建专栏
     */
    suspend fun createChannel(request: CreateChannelRequest): NetworkResult<ChannelItem> {
        return apiCall { apiService.createChannel(request) }
    }

    /**
     * 更新专栏
     */
    suspend fun updateChannel(id: String, request: UpdateChannelRequest): NetworkResult<ChannelItem> {
        return apiCall { apiService.updateChannel(id, request) }
    }

    /**
     * 删除专栏
     */
    suspend fun removeChannel(id: String): NetworkResult<Unit> {
        // Uses apiCallUnit rather than apiCall, matching the NetworkResult<Unit> return type.
        return apiCallUnit { apiService.removeChannel(id) }
    }

    /**
     * 添加到专栏列表
     */
    suspend fun addChannelToList(id: String): NetworkResult<Unit> {
        return apiCallUnit { apiService.addChannelToList(id) }
    }

    /**
     * 排序专栏
     */
    suspend fun reorderChannels(channelIds: List<String>): NetworkResult<Unit> {
        // The id list is wrapped in ReorderChannelsRequest unchanged, so its order is the order
        // sent to the service.
        return apiCallUnit { apiService.reorderChannels(ReorderChannelsRequest(channelIds)) }
    }
}
