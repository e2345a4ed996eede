/*
 * Holds the state for a product screen and runs its purchase flow. fetchProductDetail loads one
 * product into Compose state that the UI observes. createOrderAndPay chains three network steps:
 * create an order, request payment for it, then pass the payment id to pollPaymentResult, which
 * checks the status every two seconds. isLoading is shared by both flows, and every ending path of
 * the purchase flow clears it, while purchase outcomes go to the caller's callbacks rather than to
 * error. All work runs in viewModelScope, so it stops when the ViewModel is cleared.
 */
package com.fenvovel.mryq.ui.feature.order

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.CreateOrderRequest
import com.fenvovel.mryq.model.PayOrderRequest
import com.fenvovel.mryq.model.ProductItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProductViewModel : ViewModel() {

    private val apiService = NetworkManager.create(MallApiService::class.java)

    /**
     * product, isLoading and error are Compose state with private setters, so only this class
     * writes them and each write triggers recomposition of observers.
     */
    var product by mutableStateOf<ProductItem?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /**
     * 调用真实接口获取商品详情
     */
    fun fetchProductDetail(id: String) {
        viewModelScope.launch {
            isLoading = true
            // Clearing error first keeps an earlier failure message from showing during a reload.
            error = null

            val result = safeApiCall {
                apiService.getProductDetail(id)
            }

            when (result) {
                is NetworkResult.Success -> {
                    product = result.data
                    // A success response with no data still counts as a failure, so the screen
                    // gets an error message instead of an empty product.
                    if (product == null) {
                        error = "未找到该商品"
                    }
                }
                is NetworkResult.Error -> {
                    // If the exception has no message, error stays null even though the request
                    // failed.
                    error = result.exception.message
                }
            }
            // Runs after either branch, so loading always ends once the request returns.
            isLoading = false
        }
    }

    /**
     * 创建订单并发起支付
     */
    fun createOrderAndPay(
        productId: String,
        addressId: String?,
        payMethod: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            isLoading = true
            error = null

            // 1. 创建订单请求
            val createOrderReq = CreateOrderRequest(
                address_id = addressId,
                product_id = productId,
                quantity = 1,
                pay_method = payMethod
            )

            // Quantity is fixed at 1, so each call orders a single unit of the product.
            val createOrderResult = safeApiCall {
                apiService.createOrder(createOrderReq)
            }

            Log.d("ProductViewModel", "Create Order Result: $createOrderResult")

            when (createOrderResult) {
                is NetworkResult.Success -> {
                    val orderId = createOrderResult.data.order_id
                    // A blank order id is treated as a failure, and return@launch stops the flow
                    // before any payment request is sent.
                    if (orderId.isBlank()) {
                        isLoading = false
                        onError("创建订单失败: 未返回订单ID")
                        return@launch
                    }

                    // 2. 创建成功后，请求支付接口
                    val payReq = PayOrderRequest(
                        order_id = orderId,
                        pay_method = payMethod
                    )

                    val payResult = safeApiCall {
                        apiService.payOrder(payReq)
                    }

                    Log.d("ProductViewModel", "Pay Order Result: $payResult")

                    when (payResult) {
                        is NetworkResult.Success -> {
                            val paymentId = payResult.data.payment_id
                            if (paymentId != null) {
                                // 3. 支付发起成功，开始轮询支付结果
                                pollPaymentResult(paymentId, onSuccess, onError)
                            } else {
                                isLoading = false
                                onError("支付失败: 未返回payment_id")
                            }
                        }
                        is NetworkResult.Error -> {
                            isLoading = false
                            onError(payResult.exception.message ?: "支付请求异常")
                        }
                    }
                }
                is NetworkResult.Error -> {
                    isLoading = false
                    onError(createOrderResult.exception.message ?: "创建订单异常")
                }
            }
        }
    }

    /**
     * 轮询支付结果
     */
    private fun pollPaymentResult(
        paymentId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            Log.d("ProductViewModel", "Started polling for paymentId: $paymentId")
            // With the delay placed before each check, the first query happens 2 s after payment
            // starts, and timeout comes after 10 checks, about 20 s plus request time.
            val maxAttempts = 10 // 轮询最多10次
            var attempts = 0

            while (attempts < maxAttempts) {
                delay(2000) // 间隔2秒轮询一次

                Log.d("ProductViewModel", "Polling attempt: ${attempts + 1}")
                val resultCheck = safeApiCall {
                    apiService.getPaymentResult(paymentId)
                }

                if (resultCheck is NetworkResult.Success) {
                    // Null data gives a null status, which matches no branch below and so only
                    // uses up an attempt.
                    val status = resultCheck.data?.status
                    Log.d("ProductViewModel", "Polling success response, status: $status, data: ${resultCheck.data}")
                    
                    // Both "success" and "pending" end polling through onSuccess; any other
                    // status, such as null or an unknown value, lets polling continue.
                    when (status) {
                        "success", "pending" -> {
                            // pending 也视为成功
                            isLoading = false
                            onSuccess(paymentId)
                            return@launch
                        }
                        "failed", "cancelled", "refunded" -> {
                            // 支付失败或被取消
                            isLoading = false
                            onError("支付未能完成，状态: $status")
                            return@launch
                        }
                    }
                } else if (resultCheck is NetworkResult.Error) {
                    // A failed check is only logged, and it still counts toward the 10 attempts.
                    Log.e("ProductViewModel", "Polling error response: ${resultCheck.exception.message}")
                }

                attempts++
            }
            
            // 超时处理
            Log.e("ProductViewModel", "Polling timeout after max attempts")
            // Reached only when all 10 checks ended without a status that stops polling.
            isLoading = false
            onError("支付超时，请稍后在订单列表中查看")
        }
    }
}
