/*
 * Runs the login screen's sign-in and sign-up requests and publishes their progress as observable
 * state. Each public action starts a coroutine in viewModelScope and collects a LoginRepository
 * flow. Every emitted Resource is written into that action's StateFlow, so observers see only the
 * latest value. Pending invite and share values come from AuthStorage and are sent with some
 * requests.
 */
package com.fenvovel.mryq.ui.feature.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.fenvovel.mryq.api.login.LoginRepository
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.LoginResponse
import com.fenvovel.mryq.model.PasswordLoginResponse
import com.fenvovel.mryq.model.WechatLoginResponse
import com.fenvovel.mryq.network.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    private val repo = LoginRepository()

    /**
     * Null means no request since creation or since the last resetState.
     */
    private val _sendCodeState = MutableStateFlow<Resource<JsonElement>?>(null)
    val sendCodeState: StateFlow<Resource<JsonElement>?> = _sendCodeState.asStateFlow()

    /**
     * Shared by phoneLogin and register, so an observer cannot tell which action produced a value.
     */
    private val _loginState = MutableStateFlow<Resource<LoginResponse>?>(null)
    val loginState: StateFlow<Resource<LoginResponse>?> = _loginState.asStateFlow()

    private val _wechatLoginState = MutableStateFlow<Resource<WechatLoginResponse>?>(null)
    val wechatLoginState: StateFlow<Resource<WechatLoginResponse>?> = _wechatLoginState.asStateFlow()

    private val _passwordLoginState = MutableStateFlow<Resource<PasswordLoginResponse>?>(null)
    val passwordLoginState: StateFlow<Resource<PasswordLoginResponse>?> = _passwordLoginState.asStateFlow()

    fun sendCode(phone: String, type: String) {
        viewModelScope.launch {
            repo.sendCode(phone, type).collect { _sendCodeState.value = it }
        }
    }

    fun phoneLogin(phone: String, smsCode: String) {
        viewModelScope.launch {
            repo.phoneLogin(
                phone, smsCode,
                AuthStorage.getPendingInviteCode(),
                AuthStorage.getPendingShareSlug()
            ).collect { resource ->
                _loginState.value = resource
                // Cleared only on Success, so a failed attempt keeps the invite code for a retry;
                // the share slug is left in storage.
                if (resource is Resource.Success) AuthStorage.clearPendingInviteCode()
            }
        }
    }

    fun wechatLogin(code: String) {
        viewModelScope.launch {
            // Read once before the request starts, so a change made while the request runs is not
            // sent.
            val inviteCode = AuthStorage.getPendingInviteCode()
            // 设备信息随微信登录一起提交
            val deviceInfo = mapOf(
                "platform" to "android",
                "model" to (android.os.Build.MODEL ?: ""),
                "os_version" to android.os.Build.VERSION.RELEASE
            )
            // The device info map is built on every call.
            repo.wechatAppLogin(code, inviteCode, deviceInfo)
                .collect { resource ->
                    _wechatLoginState.value = resource
                    if (resource is Resource.Success) AuthStorage.clearPendingInviteCode()
                }
        }
    }

    fun passwordLogin(phone: String, password: String) {
        viewModelScope.launch {
            repo.passwordLogin(phone, password).collect {
                _passwordLoginState.value = it
            }
        }
    }

    fun register(phone: String, password: String, smsCode: String) {
        viewModelScope.launch {
            repo.register(
                phone, password, smsCode,
                AuthStorage.getPendingInviteCode(),
                AuthStorage.getPendingShareSlug()
            ).collect {
                // Unlike phoneLogin, this does not clear the pending invite code on Success.
                _loginState.value = it
            }
        }
    }

    /**
     * Running requests are not cancelled, so one still in progress can set a value again after
     * this reset.
     */
    fun resetState() {
        _sendCodeState.value = null
        _loginState.value = null
        _wechatLoginState.value = null
        _passwordLoginState.value = null
    }
}
