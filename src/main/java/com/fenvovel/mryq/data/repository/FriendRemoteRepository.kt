/*
 * Wraps the friend endpoints of FriendApiService in suspend functions that return NetworkResult.
 * Each function passes its arguments unchanged to the matching service call inside apiCall, or
 * inside apiCallUnit for actions whose caller gets only NetworkResult<Unit>. Both helpers come
 * from BaseRemoteRepository. Paging defaults differ by function: nearby friends use page 1 with 10
 * per page, searches and request lists use page 1 with 20, and the friend list sends null for both
 * unless they are given.
 */
package com.fenvovel.mryq.data.repository

import android.util.Log

import com.fenvovel.mryq.api.friend.AddFriendRequest
import com.fenvovel.mryq.api.friend.FriendApiService
import com.fenvovel.mryq.api.friend.FriendListResponse
import com.fenvovel.mryq.api.friend.FriendRequestListResponse
import com.fenvovel.mryq.api.friend.NearbyFriendListResponse
import com.fenvovel.mryq.api.friend.UserSearchListResponse
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

class FriendRemoteRepository : BaseRemoteRepository() {
    /**
     * Created once when the repository is constructed, so every call on one instance uses the same
     * service object.
     */
    private val apiService: FriendApiService = NetworkManager.create(FriendApiService::class.java)

    /**
     * 获取好友列表
     * @param page 页码
     * @param pageSize 每页数量
     */
    suspend fun getFriends(page: Int? = null, pageSize: Int? = null): NetworkResult<FriendListResponse> {
        Log.d("FriendRemoteRepository", "开始获取好友列表，page: $page, pageSize: $pageSize")
        return apiCall {
            // The success log sits inside the apiCall block through also, so it runs only after
            // the service call returns normally. The response is passed on unchanged.
            apiService.getFriends(page, pageSize).also {
                Log.d("FriendRemoteRepository", "获取好友列表成功，code: ${it.code}, message: ${it.message}")
            }
        }
    }

    /**
     * 获取周边好友
     * @param lat 纬度（可选）
     * @param lng 经度（可选）
     * @param radius 搜索半径（可选）
     * @param page 页码
     * @param limit 每页数量
     */
    suspend fun getNearbyFriends(
        lat: String? = null,
        lng: String? = null,
        radius: String? = null,
        page: Int = 1,
        limit: Int = 10
    ): NetworkResult<NearbyFriendListResponse> {
        Log.d("FriendRemoteRepository", "开始获取周边趣友，lat: $lat, lng: $lng, radius: $radius, page: $page, limit: $limit")
        return apiCall {
            // Null lat, lng or radius values are forwarded as given, because this function adds no
            // location or default radius of its own.
            apiService.getNearbyFriends(lat, lng, radius, page, limit).also {
                Log.d("FriendRemoteRepository", "获取周边趣友成功，code: ${it.code}, message: ${it.message}")
            }
        }
    }

    /**
     * 搜索用户
     * @param keyword 搜索关键词（必填）
     * @param scene 场景标识（默认friend）
     * @param page 页码（默认1）
     * @param pageSize 每页数量（默认20）
     */
    suspend fun searchUsers(
        keyword: String,
        scene: String = "friend",
        page: Int = 1,
        pageSize: Int = 20
    ): NetworkResult<UserSearchListResponse> {
        return apiCall {
            apiService.searchUsers(keyword, scene, page, pageSize)
        }
    }

    /**
     * 添加好友
     * @param userId 对方用户ID（必须提供）
     * @param message 验证留言（可选）
     */
    suspend fun addFriend(userId: String, message: String? = null): NetworkResult<Unit> {
        return apiCallUnit {
            // The request body is built inside the block, so when no message is supplied the
            // service receives the userId with a null message.
            val request = AddFriendRequest(userId = userId, message = message)
            apiService.addFriend(request)
        }
    }

    /**
     * 获取收到的好友申请
     * @param page 页码，默认1
     * @param limit 每页数量，默认20
     */
    suspend fun getReceivedFriendRequests(
        page: Int = 1,
        limit: Int = 20
    ): NetworkResult<FriendRequestListResponse> {
        return apiCall {
            apiService.getReceivedFriendRequests(page, limit)
        }
    }

    /**
     * 获取发送的好友申请
     * @param page 页码，默认1
     * @param limit 每页数量，默认20
     */
    suspend fun getSentFriendRequests(
        page: Int = 1,
        limit: Int = 20
    ): NetworkResult<FriendRequestListResponse> {
        return apiCall {
            apiService.getSentFriendRequests(page, limit)
        }
    }

    /**
     * 接受好友申请
     * @param requestId 好友申请ID
     */
    suspend fun acceptFriendRequest(requestId: String): NetworkResult<Unit> {
        return apiCallUnit {
            // The result is NetworkResult<Unit>, so callers learn only whether the call succeeded
            // or failed. An updated request list must be fetched again through
            // getReceivedFriendRequests.
            apiService.acceptFriendRequest(requestId)
        }
    }

    /**
     * 拒绝好友申请
     * @param requestId 好友申请ID
     */
    suspend fun rejectFriendRequest(requestId: String): NetworkResult<Unit> {
        return apiCallUnit {
            apiService.rejectFriendRequest(requestId)
        }
    }
}
