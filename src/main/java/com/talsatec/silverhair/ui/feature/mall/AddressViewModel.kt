/*
 * Sends create and edit requests for a shipping address through the mall API and reports each
 * outcome to the caller. Each public call launches a coroutine in viewModelScope, sets isLoading
 * to true and clears error. It then builds one AddAddressRequest from the form fields, runs the
 * request through safeApiCall, and maps the Success or Error result onto the callback as a boolean
 * plus a message. isLoading goes back to false only after the callback returns, so observers see
 * loading for the whole round trip.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.AddAddressRequest
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AddressViewModel : ViewModel() {
    /**
     * One service instance is created with the ViewModel and reused by both requests.
     */
    private val apiService = NetworkManager.create(
        MallApiService::class.java
    )
    
    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 错误信息
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    /**
     * Results come back only through callback as a success flag and a user-facing message, not as
     * a return value.
     */
    fun addAddress(
        receiverName: String,
        phone: String,
        province: String,
        city: String,
        district: String,
        detailAddr: String,
        isDefault: Boolean = false,
        callback: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            val request = AddAddressRequest(
                name = receiverName,
                phone = phone,
                province = province,
                city = city,
                district = district,
                detail = detailAddr,
                is_default = isDefault
            )
            
            // 使用封装的safeApiCall处理API调用
            when (val result = safeApiCall { apiService.addAddress(request) }) {
                is NetworkResult.Success -> {
                    callback(true, "添加地址成功")
                }
                is NetworkResult.Error -> {
                    // A null exception message falls back to the fixed failure text, so the
                    // callback gets a non-null message on every branch.
                    val errorMessage = result.exception.message
                    callback(false, errorMessage ?: "添加地址失败")
                }
            }
            
            _isLoading.value = false
        }
    }
    
    // 更新地址
    fun updateAddress(
        id: String,
        receiverName: String,
        phone: String,
        province: String,
        city: String,
        district: String,
        detailAddr: String,
        isDefault: Boolean = false,
        callback: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            val request = AddAddressRequest(
                name = receiverName,
                phone = phone,
                province = province,
                city = city,
                district = district,
                detail = detailAddr,
                is_default = isDefault
            )
            // The request body is the same as in addAddress; the address is chosen by id, which is
            // passed separately rather than inside the body.
            when (val result = safeApiCall { apiService.updateAddress(id, request) }) {
                is NetworkResult.Success -> {
                    callback(true, "修改地址成功")
                }
                is NetworkResult.Error -> {
                    val msg = result.exception.message
                    callback(false, msg ?: "修改地址失败")
                }
            }
            _isLoading.value = false
        }
    }
}
