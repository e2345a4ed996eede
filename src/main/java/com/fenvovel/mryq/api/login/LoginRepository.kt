/*
 * Wraps each login and registration call on LoginApiService so that callers get a result type
 * instead of a raw response. The service defaults to one built by NetworkManager but can be passed
 * in. Each method builds a request object from its arguments and hands the call to safeApiCall
 * from BaseRepository, which returns a Flow of Resource. The exception is logoutOnce, a suspend
 * function that returns a single NetworkResult through safeApiCallUnit.
 */
package com.fenvovel.mryq.api.login

import com.google.gson.JsonElement
import com.fenvovel.mryq.model.LoginResponse
import com.fenvovel.mryq.model.PasswordLoginRequest
import com.fenvovel.mryq.model.PasswordLoginResponse
import com.fenvovel.mryq.model.WechatAppLoginRequest
import com.fenvovel.mryq.model.WechatLoginRequest
import com.fenvovel.mryq.model.WechatLoginResponse
import com.fenvovel.mryq.network.BaseRepository
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.Resource
import com.fenvovel.mryq.network.safeApiCallUnit
import kotlinx.coroutines.flow.Flow

/**
 * 登录注册 Repository
 */
class LoginRepository(
    private val api: LoginApiService = NetworkManager.create(LoginApiService::class.java)
) : BaseRepository() {

    /** 发送验证码 */
    fun sendCode(phone: String, type: String): Flow<Resource<JsonElement>> = safeApiCall {
        // The phone and type strings go into SendCodeRequest unchanged, so the server decides what
        // each type value means.
        api.sendCode(SendCodeRequest(phone, type))
    }

    /**
     * referralCode and shareSlug default to null and are passed on as they are.
     */
    fun phoneLogin(
        phone: String,
        smsCode: String,
        referralCode: String? = null,
        shareSlug: String? = null
    ): Flow<Resource<LoginResponse>> = safeApiCall {
        api.phoneLogin(PhoneLoginRequest(phone, smsCode, referralCode, shareSlug))
    }

    fun wechatLogin(code: String): Flow<Resource<WechatLoginResponse>> = safeApiCall {
        // The platform is fixed to "android", so callers supply only the authorization code.
        api.wechatLogin(WechatLoginRequest(code, "android"))
    }

    fun wechatAppLogin(
        code: String,
        inviteCode: String?,
        deviceInfo: Map<String, String>?
    ): Flow<Resource<WechatLoginResponse>> = safeApiCall {
        // inviteCode and deviceInfo may be null and are forwarded without checks.
        api.wechatAppLogin(com.fenvovel.mryq.model.WechatAppLoginRequest(code, inviteCode, deviceInfo))
    }

    fun passwordLogin(phone: String, password: String): Flow<Resource<PasswordLoginResponse>> = safeApiCall {
        api.passwordLogin(PasswordLoginRequest(phone, password))
    }

    /**
     * Takes the same arguments as phoneLogin plus a password, and returns the same LoginResponse
     * type.
     */
    fun register(
        phone: String,
        password: String,
        smsCode: String,
        referralCode: String? = null,
        shareSlug: String? = null
    ): Flow<Resource<com.fenvovel.mryq.model.LoginResponse>> = safeApiCall {
        api.register(RegisterRequest(phone, password, smsCode, referralCode, shareSlug))
    }

    /**
     * Calls the same endpoint as logoutOnce but exposes the response body as a Flow.
     */
    fun logout(): Flow<Resource<JsonElement>> = safeApiCall {
        api.logout()
    }

    /**
     * 单次登出 — 调用后直接返回结果。
     */
    suspend fun logoutOnce(): NetworkResult<Unit> = safeApiCallUnit {
        // The response body is discarded, so success is reported only as Unit.
        api.logout()
    }
}
