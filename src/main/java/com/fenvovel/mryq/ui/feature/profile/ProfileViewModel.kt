/*
 * Loads, edits and summarises user profiles, exposing each as a nullable StateFlow of Resource
 * that the UI observes, where null means nothing requested yet or cleared. Each public call
 * launches a coroutine in viewModelScope, collects the repository flow and writes every emitted
 * result into its state. A successful avatar or profile edit saves the returned info to
 * AuthStorage as JSON, emits UserInfoUpdated, and then calls fetchUserInfo to reload. Fetched info
 * is only saved when shouldPersistAsCurrentUser accepts it.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.fenvovel.mryq.api.user.UserRepository
import com.fenvovel.mryq.auth.AuthEvent
import com.fenvovel.mryq.auth.AuthEventBus
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.UserInfoResponse
import com.fenvovel.mryq.model.UserSummaryResponse
import com.fenvovel.mryq.network.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {
    private val repository = UserRepository()
    private val gson = Gson()

    private val _userInfoState = MutableStateFlow<Resource<UserInfoResponse>?>(null)
    val userInfoState: StateFlow<Resource<UserInfoResponse>?> = _userInfoState.asStateFlow()

    /**
     * Both updateAvatar and updateUserInfo write here, so an observer cannot tell which edit
     * produced the value; clearUpdateState resets it to null.
     */
    private val _updateState = MutableStateFlow<Resource<UserInfoResponse>?>(null)
    val updateState: StateFlow<Resource<UserInfoResponse>?> = _updateState.asStateFlow()

    private val _userSummaryState = MutableStateFlow<Resource<UserSummaryResponse>?>(null)
    val userSummaryState: StateFlow<Resource<UserSummaryResponse>?> = _userSummaryState.asStateFlow()

    fun updateAvatar(context: Context, uri: Uri) {
        viewModelScope.launch {
            repository.updateAvatar(context, uri).collect { result ->
                if (result is Resource.Success) {
                    result.data?.let { info ->
                        persistUserInfoAndNotifyH5(info)
                    }
                    Log.d("ProfileViewModel", "头像上传成功，正在刷新用户信息...")
                    // The reload runs in its own coroutine, so updateState is set below without
                    // waiting for it, and its result lands in userInfoState.
                    fetchUserInfo()
                }
                _updateState.value = result
            }
        }
    }

    fun fetchUserInfo(userId: String? = null) {
        viewModelScope.launch {
            repository.getUserInfo(userId).collect { result ->
                if (result is Resource.Success) {
                    result.data?.let { info ->
                        if (shouldPersistAsCurrentUser(userId, info)) {
                            persistUserInfoAndNotifyH5(info)
                        }
                        Log.d("ProfileViewModel", "Fetched user info: ${info}")
                    }
                } else if (result is Resource.Error) {
                    Log.e("ProfileViewModel", "Error fetching user info: ${result.message}")
                }
                _userInfoState.value = result
            }
        }
    }

    fun updateUserInfo(
        nickname: String?,
        gender: String?,
        age: Int?,
        bio: String?,
        location: String?,
        province: String?,
        city: String?,
        district: String?
    ) {
        viewModelScope.launch {
            repository.updateUserInfo(nickname, gender, age, bio, location, province, city, district).collect { result ->
                if (result is Resource.Success) {
                    result.data?.let { info ->
                        persistUserInfoAndNotifyH5(info)
                    }
                    fetchUserInfo()
                }
                _updateState.value = result
            }
        }
    }

    fun clearUpdateState() {
        _updateState.value = null
    }

    /**
     * Saving before emitting means a listener reacting to UserInfoUpdated reads the new stored
     * JSON.
     */
    private fun persistUserInfoAndNotifyH5(info: UserInfoResponse) {
        AuthStorage.saveUserInfo(gson.toJson(info))
        AuthEventBus.emit(AuthEvent.UserInfoUpdated)
    }

    // 判断返回的用户信息是否属于当前登录用户
    private fun shouldPersistAsCurrentUser(requestedUserId: String?, info: UserInfoResponse): Boolean {
        // An explicit is_self flag decides outright; the id comparison below runs only when it is
        // null.
        if (info.is_self == false) return false
        if (info.is_self == true) return true
        val currentUserId = AuthStorage.userId.orEmpty().trim()
        val responseUserId = info.user_id.orEmpty().trim()
        val requested = requestedUserId?.trim().orEmpty()
        // With an id requested, current "42" and requested "42" gives true, while a blank current
        // id gives false. With no id requested, current "42" and response "7" gives false, but a
        // blank current or response id gives true.
        return if (requested.isNotBlank()) {
            currentUserId.isNotBlank() && requested == currentUserId
        } else {
            currentUserId.isBlank() || responseUserId.isBlank() || responseUserId == currentUserId
        }
    }

    /**
     * userId is passed as-is to the repository; every result, success or error, replaces
     * userSummaryState.
     */
    fun fetchUserSummary(userId: String? = null) {
        viewModelScope.launch {
            repository.getUserSummary(userId).collect { result ->
                if (result is Resource.Success) {
                    Log.d("ProfileViewModel", "Fetched user summary: ${result.data}")
                } else if (result is Resource.Error) {
                    Log.e("ProfileViewModel", "Error fetching user summary: ${result.message}")
                }
                _userSummaryState.value = result
            }
        }
    }
}
