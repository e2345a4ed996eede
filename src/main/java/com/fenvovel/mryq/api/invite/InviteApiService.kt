package com.fenvovel.mryq.api.invite

import com.fenvovel.mryq.network.ApiResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface InviteApiService {

    /**
     * Sends the code as the invite_code query parameter and returns the inviter's public fields.
     */
    @GET("invite/inviter")
    suspend fun getInviterByInviteCode(@Query("invite_code") inviteCode: String): ApiResponse<InviterInfoData>

    /**
     * The body carries the inviter's code. The response data is untyped, so callers should rely
     * only on the envelope.
     */
    @POST("user/invite-relations")
    suspend fun bindUpline(@Body request: BindUplineRequest): ApiResponse<Any?>

    /**
     * 与 getInviterByInviteCode 同一接口。
     */
    @GET("invite/inviter")
    suspend fun getInviterInfo(@Query("invite_code") inviteCode: String): ApiResponse<InviterInfoData>

    /**
     * 通过邀请码加入团队：即 bindUpline。Not a Retrofit method: Retrofit runs an interface's
     * default methods as they are, so this body calls the declared endpoint on the same proxy.
     */
    suspend fun join(inviteCode: String): ApiResponse<Any?> = bindUpline(BindUplineRequest(inviteCode))
}
