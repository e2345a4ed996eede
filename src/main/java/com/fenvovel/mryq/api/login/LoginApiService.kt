/*
 * Retrofit interface for the login, registration, token, password-reset, init-config and
 * account-cancellation endpoints, with paths relative to the client's base URL. Every method
 * except refreshToken is a suspend function returning the ApiResponse wrapper directly.
 * refreshToken instead returns a Call, so the caller must execute or enqueue it, which lets it run
 * outside a coroutine. Endpoints typed JsonElement leave their data as raw JSON, and those typed
 * Any? leave it untyped.
 */
package com.fenvovel.mryq.api.login

import com.google.gson.JsonElement
import com.fenvovel.mryq.model.LoginResponse
import com.fenvovel.mryq.model.PasswordLoginRequest
import com.fenvovel.mryq.model.PasswordLoginResponse
import com.fenvovel.mryq.model.RefreshTokenRequest
import com.fenvovel.mryq.model.RefreshTokenResponse
import com.fenvovel.mryq.model.WechatAppLoginRequest
import com.fenvovel.mryq.model.WechatLoginRequest
import com.fenvovel.mryq.model.WechatLoginResponse
import com.fenvovel.mryq.network.ApiResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 登录相关API服务
 */
interface LoginApiService {
    
    /**
     * 发送验证码
     */
    @POST("auth/send-code")
    suspend fun sendCode(@Body request: SendCodeRequest): ApiResponse<JsonElement>
    
    /**
     * 手机号登录
     */
    @POST("auth/phone-login")
    suspend fun phoneLogin(@Body request: PhoneLoginRequest): ApiResponse<LoginResponse>
    
    /**
     * 微信登录
     */
    @POST("auth/wechat/login")
    suspend fun wechatLogin(@Body request: WechatLoginRequest): ApiResponse<WechatLoginResponse>

    /**
     * App-side WeChat login; it takes its own request type but yields the same WechatLoginResponse
     * as wechatLogin.
     */
    @POST("auth/wechat/app-login")
    suspend fun wechatAppLogin(@Body request: WechatAppLoginRequest): ApiResponse<WechatLoginResponse>
    
    /**
     * 注册
     */
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): ApiResponse<LoginResponse>
    
    /**
     * 账号密码登录
     */
    @POST("auth/login")
    suspend fun passwordLogin(@Body request: PasswordLoginRequest): ApiResponse<PasswordLoginResponse>
    
    /**
     * 刷新Token
     */
    @POST("auth/refresh")
    fun refreshToken(@Body request: RefreshTokenRequest): Call<ApiResponse<RefreshTokenResponse>>

    /**
     * Posts with no request body; the returned data is kept as raw JSON.
     */
    @POST("auth/logout")
    suspend fun logout(): ApiResponse<JsonElement>

    /**
     * Retrofit leaves out a query parameter whose value is null, so calling with the defaults
     * sends the GET without platform or version.
     */
    @GET("app/init-config")
    suspend fun getAppInitConfig(
        @Query("platform") platform: String? = null,
        @Query("version") version: String? = null
    ): ApiResponse<AppInitConfigData>

    /**
     * Asks for a password-reset code; resetPassword is the separate call that submits the reset
     * itself.
     */
    @POST("auth/password/reset/code")
    suspend fun sendPasswordResetCode(@Body request: PasswordResetCodeRequest): ApiResponse<JsonElement>

    @POST("auth/password/reset")
    suspend fun resetPassword(@Body request: PasswordResetRequest): ApiResponse<JsonElement>

    /**
     * The result is meant to be read through AccountCancellationCheckResponse.isAllowed(), which
     * accepts any of three flag names.
     */
    @GET("auth/account/cancellation/check")
    suspend fun checkAccountCancellation(): ApiResponse<AccountCancellationCheckResponse>

    /**
     * Submits the cancellation with an AccountCancellationRequest, whose reason may be null; the
     * response data is untyped.
     */
    @POST("auth/account/cancellation")
    suspend fun cancelAccount(@Body request: AccountCancellationRequest): ApiResponse<Any?>

}
