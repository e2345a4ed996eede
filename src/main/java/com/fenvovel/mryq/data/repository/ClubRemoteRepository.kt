/*
 * Wraps the club endpoints of a remote service for callers running in coroutines. Each public
 * suspend function logs its inputs, then hands a block to apiCall or apiCallUnit from the base
 * class; the block calls the matching method on one service instance and returns the raw response.
 * Reads return NetworkResult carrying a response type, while joining, leaving, removing a member
 * and updating a club return NetworkResult<Unit>. The only state is the service instance, and the
 * methods do not depend on being called in any order.
 */
package com.fenvovel.mryq.data.repository

import android.util.Log
import com.fenvovel.mryq.api.club.ClubAnnouncement
import com.fenvovel.mryq.api.club.ClubApiService
import com.fenvovel.mryq.api.club.ClubDetailResponse
import com.fenvovel.mryq.api.club.ClubListResponse
import com.fenvovel.mryq.api.club.ClubMembersResponse
import com.fenvovel.mryq.api.club.CreateAnnouncementRequest
import com.fenvovel.mryq.api.club.MyClubsResponse
import com.fenvovel.mryq.api.club.UpdateClubRequest
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult

class ClubRemoteRepository : BaseRemoteRepository() {
    /**
     * Built once when the repository is constructed and shared by every method, so each new
     * ClubRemoteRepository asks NetworkManager for its own service object.
     */
    private val apiService = NetworkManager.create(ClubApiService::class.java)

    // 获取俱乐部列表
    suspend fun getClubs(
        keyword: String? = null,
        category: String? = null,
        limit: Int? = null,
        page: Int? = null
    ): NetworkResult<ClubListResponse> {
        Log.d("ClubRemoteRepository", "开始获取俱乐部列表，keyword: $keyword, category: $category, limit: $limit, page: $page")
        // All four filters default to null and are forwarded unchanged, with no defaults or checks
        // added here, so getClubs(page = 2) sends keyword, category and limit as null.
        return apiCall {
            val response = apiService.getClubs(keyword, category, limit, page)
            // This log is inside the block, so it is written only after the service call returns
            // without throwing, and it prints the response's code and message before the
            // base-class wrapper has examined them.
            Log.d("ClubRemoteRepository", "获取俱乐部列表成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 加入俱乐部
    suspend fun joinClub(id: String): NetworkResult<Unit> {
        Log.d("ClubRemoteRepository", "开始加入俱乐部，俱乐部ID: $id")
        // apiCallUnit gives the caller NetworkResult<Unit>, so nothing from the response body
        // reaches callers of this method; the same holds for leaveClub, removeClubMember and
        // updateClub.
        return apiCallUnit {
            val response = apiService.joinClub(id)
            Log.d("ClubRemoteRepository", "加入俱乐部成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 退出俱乐部
    suspend fun leaveClub(id: String): NetworkResult<Unit> {
        Log.d("ClubRemoteRepository", "开始退出俱乐部，俱乐部ID: $id")
        return apiCallUnit {
            val response = apiService.leaveClub(id)
            Log.d("ClubRemoteRepository", "退出俱乐部成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 获取用户的俱乐部列表
    suspend fun getMyClubs(): NetworkResult<MyClubsResponse> {
        Log.d("ClubRemoteRepository", "开始获取用户的俱乐部列表")
        return apiCall {
            val response = apiService.getMyClubs()
            Log.d("ClubRemoteRepository", "获取用户的俱乐部列表成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 获取俱乐部成员列表
    suspend fun getClubMembers(
        clubId: String,
        limit: Int? = null,
        page: Int? = null
    ): NetworkResult<ClubMembersResponse> {
        Log.d("ClubRemoteRepository", "开始获取俱乐部成员列表，俱乐部ID: $clubId, limit: $limit, page: $page")
        return apiCall {
            // clubId is passed as given, while limit and page are optional and go through as null
            // when left out, as in getClubs.
            val response = apiService.getClubMembers(clubId, limit, page)
            Log.d("ClubRemoteRepository", "获取俱乐部成员列表成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 移除俱乐部成员
    suspend fun removeClubMember(clubId: String, userId: String): NetworkResult<Unit> {
        Log.d("ClubRemoteRepository", "开始移除俱乐部成员，俱乐部ID: $clubId, 用户ID: $userId")
        return apiCallUnit {
            // Both IDs are forwarded in the order the service method takes them, club first and
            // then user.
            val response = apiService.removeClubMember(clubId, userId)
            Log.d("ClubRemoteRepository", "移除俱乐部成员成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 获取俱乐部公告
    suspend fun getClubAnnouncements(clubId: String): NetworkResult<List<ClubAnnouncement>> {
        Log.d("ClubRemoteRepository", "开始获取俱乐部公告，俱乐部ID: $clubId")
        return apiCall {
            // Unlike the other reads, the declared result is a bare List<ClubAnnouncement> rather
            // than a response class.
            val response = apiService.getClubAnnouncements(clubId)
            Log.d("ClubRemoteRepository", "获取俱乐部公告成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 创建俱乐部公告
    suspend fun createClubAnnouncement(clubId: String, title: String, content: String): NetworkResult<ClubAnnouncement> {
        // Only the title is logged; the announcement content stays out of the log line.
        Log.d("ClubRemoteRepository", "开始创建俱乐部公告，俱乐部ID: $clubId, 标题: $title")
        return apiCall {
            // The request is built inside the block, so its construction falls within whatever the
            // wrapper covers, together with the service call.
            val request = CreateAnnouncementRequest(title, content)
            val response = apiService.createClubAnnouncement(clubId, request)
            Log.d("ClubRemoteRepository", "创建俱乐部公告成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 获取俱乐部详情
    suspend fun getClubDetail(clubId: String): NetworkResult<ClubDetailResponse> {
        Log.d("ClubRemoteRepository", "开始获取俱乐部详情，俱乐部ID: $clubId")
        return apiCall {
            val response = apiService.getClubDetail(clubId)
            Log.d("ClubRemoteRepository", "获取俱乐部详情成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }

    // 更新俱乐部
    suspend fun updateClub(clubId: String, name: String, description: String, coverImage: String): NetworkResult<Unit> {
        Log.d("ClubRemoteRepository", "开始更新俱乐部，俱乐部ID: $clubId, 名称: $name")
        return apiCallUnit {
            // All three fields are required strings packed into one request, so the caller must
            // supply a description and cover image even when only the name changes.
            val request = UpdateClubRequest(name, description, coverImage)
            val response = apiService.updateClub(clubId, request)
            Log.d("ClubRemoteRepository", "更新俱乐部成功，code: ${response.code}, message: ${response.message}")
            response
        }
    }
}
