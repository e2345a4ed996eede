/*
 * Loads what a payment success screen shows. If the id has an "order_" prefix, it first fetches
 * the order detail. It then settles on a payment id: either the given one, or one read from the
 * order's payment status, which also fills a provisional result. Last, it fetches the full payment
 * result. All outputs are Compose state with private setters, so the UI only reads them and only
 * fetchPaymentResult writes them.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.OrderDetailResponse
import com.fenvovel.mryq.model.PaymentResultResponse
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.launch

class PaymentSuccessViewModel : ViewModel() {
    private val apiService = NetworkManager.create(MallApiService::class.java)

    var paymentResult by mutableStateOf<PaymentResultResponse?>(null)
        private set
    var orderDetail by mutableStateOf<OrderDetailResponse?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Each call clears error but keeps any earlier paymentResult and orderDetail until they are
     * replaced.
     */
    fun fetchPaymentResult(paymentId: String, type: String, id: String) {
        viewModelScope.launch {
            isLoading = true
            error = null

            // Only ids with the "order_" prefix count as order ids: "order_42" is kept as is,
            // while "42" gives null and skips both order lookups.
            val orderId = when {
                id.startsWith("order_") -> id
                else -> null
            }
            if (!orderId.isNullOrBlank()) {
                val orderResult = safeApiCall { apiService.getOrderDetail(orderId) }
                // A failed order-detail call is ignored here and does not set error.
                if (orderResult is NetworkResult.Success) {
                    orderDetail = orderResult.data
                }
            }
            // Without a usable payment id, look it up through the order's payment status
            val resolvedPaymentId = when {
                // A usable explicit id wins, so the order's payment status is never queried in
                // that case.
                paymentId.isNotBlank() && paymentId != "unknown" -> paymentId
                !orderId.isNullOrBlank() -> {
                    val paymentResultFromOrder = safeApiCall { apiService.getOrderPayment(orderId) }
                    when (paymentResultFromOrder) {
                        is NetworkResult.Success -> {
                            val fallback = paymentResultFromOrder.data
                            val fallbackPaymentId = fallback?.payment_id
                            val fallbackOrderId = fallback?.order_id ?: orderId
                            // Publishing this early lets the screen show the order's payment data
                            // even if the later payment-result call fails.
                            paymentResult = PaymentResultResponse(
                                payment_id = fallbackPaymentId,
                                order_id = fallbackOrderId,
                                amount = fallback?.amount,
                                status = fallback?.status,
                                payment_method = fallback?.pay_method,
                                paid_at = fallback?.paid_at
                            )
                            fallbackPaymentId
                        }
                        is NetworkResult.Error -> null
                    }
                }
                else -> null
            }

            // With no payment id, loading ends without setting error.
            if (resolvedPaymentId.isNullOrBlank()) {
                isLoading = false
                return@launch
            }
            when (val result = safeApiCall { apiService.getPaymentResult(resolvedPaymentId) }) {
                is NetworkResult.Success -> paymentResult = result.data
                is NetworkResult.Error -> error = result.exception.message
            }
            isLoading = false
        }
    }
}
