/*
 * Declares the club REST endpoints as Retrofit suspend functions, and each one wraps its payload
 * in ApiResponse. The list reads (getClubs, getClubMembers) take an optional limit and page. Every
 * query parameter defaults to null, and Retrofit leaves out any that stay null, so getClubs() with
 * no arguments sends no filters. The join, leave, remove-member and update calls have no typed
 * result, so their body comes back as a raw JsonElement.
 */
package com.fenvovel.mryq.api.club

import com.google.gson.JsonElement
import com.fenvovel.mryq.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths are relative, so Retrofit resolves them against its base URL and URL-encodes each id
 * placed into a path segment. List items can carry an announcement inline, but ClubDetail has
 * none, so announcements for one club come from getClubAnnouncements.
 */
interface ClubApiService {

    /** 获取社团列表（可筛选，含公告） */
    @GET("clubs")
    suspend fun getClubs(
        @Query("keyword") keyword: String? = null,
        @Query("category") category: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("page") page: Int? = null
    ): ApiResponse<ClubListResponse>

    /** 获取我的社团列表 */
    @GET("clubs/my")
    suspend fun getMyClubs(): ApiResponse<MyClubsResponse>

    /** 获取社团详情 */
    @GET("clubs/{id}")
    suspend fun getClubDetail(
        @Path("id") id: String
    ): ApiResponse<ClubDetailResponse>

    /** 获取社团公告列表 */
    @GET("clubs/{id}/announcements")
    suspend fun getClubAnnouncements(
        @Path("id") id: String
    ): ApiResponse<List<ClubAnnouncement>>

    /** 发布社团公告 */
    @POST("clubs/{id}/announcements")
    suspend fun createClubAnnouncement(
        @Path("id") id: String,
        @Body request: CreateAnnouncementRequest
    ): ApiResponse<ClubAnnouncement>

    /** 获取社团成员列表 */
    @GET("clubs/{id}/members")
    suspend fun getClubMembers(
        @Path("id") id: String,
        @Query("limit") limit: Int? = null,
        @Query("page") page: Int? = null
    ): ApiResponse<ClubMembersResponse>

    /** 加入社团 */
    @POST("clubs/{id}/join")
    suspend fun joinClub(
        @Path("id") id: String
    ): ApiResponse<JsonElement>

    /** 退出社团 */
    @POST("clubs/{id}/leave")
    suspend fun leaveClub(
        @Path("id") id: String
    ): ApiResponse<JsonElement>

    /** 踢出社团成员 */
    @DELETE("clubs/{id}/members/{userId}")
    suspend fun removeClubMember(
        @Path("id") id: String,
        @Path("userId") userId: String
    ): ApiResponse<JsonElement>

    /** 更新社团信息 */
    @PUT("clubs/{id}")
    suspend fun updateClub(
        @Path("id") id: String,
        @Body request: UpdateClubRequest
    ): ApiResponse<JsonElement>
}
