/*
 * Wraps the follow, unfollow, follower-list and following-list calls of one service interface.
 * Each call goes inside the base class's apiCall or apiCallUnit, so callers receive a
 * NetworkResult.
 */
package com.fenvovel.mryq.data.repository

import com.fenvovel.mryq.api.social.SocialApiService
import com.fenvovel.mryq.model.FollowerListData
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

/**
 * 社交远程数据仓库
 * 负责处理关注相关的API调用
 */
class SocialRemoteRepository : BaseRemoteRepository() {
    
    private val apiService = NetworkManager.create(SocialApiService::class.java)
    
    /**
     * 关注用户
     */
    suspend fun followUser(userId: String): NetworkResult<Unit> {
        return apiCallUnit {
            // The id is sent in a one-entry map under the key user_id, whereas unfollowUser passes
            // the bare id.
            apiService.followUser(mapOf("user_id" to userId))
        }
    }
    
    /**
     * 取消关注用户
     */
    suspend fun unfollowUser(userId: String): NetworkResult<Unit> {
        return apiCallUnit {
            apiService.unfollowUser(userId)
        }
    }
    
    /**
     * 获取粉丝列表
     */
    suspend fun getFollowers(page: Int, limit: Int): NetworkResult<FollowerListData> {
        return apiCall {
            // The follower and following lists take the same page and limit arguments and both
            // yield FollowerListData.
            apiService.getFollowers(page, limit)
        }
    }
    
    /**
     * 获取关注列表
     */
    suspend fun getFollowing(page: Int, limit: Int): NetworkResult<FollowerListData> {
        return apiCall {
            apiService.getFollowing(page, limit)
        }
    }
}
