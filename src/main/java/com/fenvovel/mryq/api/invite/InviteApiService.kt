/*
 * Retrofit endpoints for invites: one looks up an inviter's public info by invite code as a query
 * parameter, the other binds the user's upline by posting a BindUplineRequest, and both suspend.
 */
package com.fenvovel.mryq.api.invite

import com.fenvovel.mryq.network.ApiResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface InviteApiService {

    @GET("invite/inviter")
    suspend fun getInviterByInviteCode(@Query("invite_code") inviteCode: String): ApiResponse<InviterInfoData>

    @POST("user/invite-relations")
    suspend fun bindUpline(@Body request: BindUplineRequest): ApiResponse<Any?>
}
