/*
 * Holds Compose state for an order detail screen and fills it from the mall API through
 * safeApiCall, which yields either a Success or an Error result. getOrderDetail drives the order,
 * isLoading and error fields, while fetchRecommendedProducts fills recommendedProducts on its own.
 * cancelOrder and applyRefund send a change, start a fresh getOrderDetail on success and report
 * the outcome through the caller's callback. Every request runs in viewModelScope, so it is
 * cancelled when the ViewModel is cleared.
 */
package com.talsatec.silverhair.ui.feature.mall

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.OrderListItem
import com.fenvovel.mryq.model.ProductItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.launch

class OrderDetailViewModel : ViewModel() {

    private val apiService = NetworkManager.create(MallApiService::class.java)

    var order by mutableStateOf<OrderListItem?>(null)
        private set

    var recommendedProducts by mutableStateOf<List<ProductItem>>(emptyList())
        private set

    /**
     * Starts true so the screen shows loading before the first getOrderDetail finishes.
     */
    var isLoading by mutableStateOf(true)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    fun getOrderDetail(orderId: String) {
        viewModelScope.launch {
            Log.d("OrderDetail", "Fetching order detail for ID: $orderId")
            // Each request clears any earlier error. A failed request keeps the previous order.
            isLoading = true
            error = null

            val result = safeApiCall { apiService.getOrderDetail(orderId) }

            when (result) {
                is NetworkResult.Success -> {
                    Log.d("OrderDetail", "Success response: ${result.data}")
                    // A success without an order sets order to null and fills error, so the screen
                    // shows the failure instead of stale data.
                    order = result.data?.order
                    if (order == null) {
                        Log.e("OrderDetail", "Order data is null in successful response! data: ${result.data}")
                        error = "接口返回成功但订单数据为空"
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("OrderDetail", "Error fetching order: ${result.exception.message}", result.exception)
                    error = result.exception.message
                }
            }

            // Runs after both branches, so loading ends on success and on failure.
            isLoading = false
        }
    }

    fun fetchRecommendedProducts() {
        viewModelScope.launch {
            val result = safeApiCall { apiService.getProductList(1, 10) }

            when (result) {
                is NetworkResult.Success -> {
                    // A missing list becomes empty. On error the current list is kept and the
                    // failure is only logged.
                    recommendedProducts = result.data?.list ?: emptyList()
                }
                is NetworkResult.Error -> {
                    Log.e("OrderDetail", "Error fetching recommended products: ${result.exception.message}")
                }
            }
        }
    }

    fun cancelOrder(orderId: String, reason: String, callback: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val result = safeApiCall { apiService.cancelOrder(orderId, MallApiService.CancelOrderRequest(reason)) }
            when (result) {
                is NetworkResult.Success -> {
                    // getOrderDetail launches its own coroutine, so the callback fires at once,
                    // before the refreshed order arrives.
                    getOrderDetail(orderId)
                    callback(true, "订单取消成功")
                }
                is NetworkResult.Error -> callback(false, result.exception.message ?: "取消订单失败")
            }
        }
    }

    /**
     * Follows the same flow as cancelOrder and sends the amount along with the reason.
     */
    fun applyRefund(orderId: String, reason: String, amount: Double, callback: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val result = safeApiCall { apiService.applyRefund(orderId, MallApiService.ApplyRefundRequest(reason, amount)) }
            when (result) {
                is NetworkResult.Success -> {
                    getOrderDetail(orderId)
                    callback(true, "申请退款成功")
                }
                is NetworkResult.Error -> callback(false, result.exception.message ?: "申请退款失败")
            }
        }
    }
}
