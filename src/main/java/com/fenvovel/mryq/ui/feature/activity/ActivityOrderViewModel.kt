/*
 * Holds the Compose state an activity order screen reads: the activity details, the merged payment
 * details, a loading flag and an error message. load runs one coroutine that fetches the activity
 * detail, then seeds payment info from the passed order ID and pay method, and refines it with up
 * to two more network calls. With a usable payment ID, the payment-result response is merged over
 * the order data; otherwise an order-payment status lookup fills the gaps. Failed payment calls
 * leave the earlier payment info in place and never set error.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.PaymentResultResponse
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.launch

/**
 * ===================== 活动订单 ViewModel =====================
 *
 * 负责拉取活动详情与支付结果（订单号、金额、支付方式、支付时间、支付流水）。
 */
class ActivityOrderViewModel : ViewModel() {
    private val activityRepository = ActivityRemoteRepository()
    private val mallApiService = NetworkManager.create(MallApiService::class.java)

    /**
     * Set to null when the detail call fails, so the screen doesn't show data from an earlier
     * load.
     */
    var activity by mutableStateOf<ActivityItem?>(null)
        private set

    /**
     * Built in stages inside load, with each later source overriding only the fields it returns.
     */
    var paymentInfo by mutableStateOf<ActivityOrderPaymentInfo?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    /**
     * Reports only a failed activity-detail call; failed order or payment calls leave it
     * unchanged.
     */
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * load 加载活动详情和支付结果。
     * @param activityId 活动 ID。
     * @param paymentId payment_id。
     * @param orderId order_id。
     * @param payMethod 支付方式。
     */
    fun load(
        activityId: String,
        paymentId: String = "",
        orderId: String = "",
        payMethod: String = "",
    ) {
        // Drops calls made while a load is already running, so two coroutines don't write the same
        // state.
        if (isLoading) return
        viewModelScope.launch {
            isLoading = true
            error = null
            val activityResult = activityRepository.getActivityDetail(activityId)
            when (activityResult) {
                is NetworkResult.Success -> {
                    activity = activityResult.data
                }
                is NetworkResult.Error -> {
                    // Falls back to the fixed text when the exception has no message.
                    error = activityResult.exception.message ?: "获取活动详情失败"
                    activity = null
                }
            }
            // 先用传入值兜底，再用 order_id/payment_id 查询补齐支付展示数据。
            paymentInfo = ActivityOrderPaymentInfo(orderNo = orderId.ifBlank { null }, paymentMethod = payMethod.ifBlank { null })
            // A successful order lookup replaces the seeded info; the order number falls back from
            // order_id to order_no to the passed ID.
            if (orderId.isNotBlank()) {
                val orderResult = safeApiCall { mallApiService.getOrderDetail(orderId) }
                if (orderResult is NetworkResult.Success) {
                    val order = orderResult.data?.order
                    paymentInfo = ActivityOrderPaymentInfo(
                        orderNo = order?.order_id ?: order?.order_no ?: orderId,
                        amount = order?.pay_amount,
                        paymentMethod = order?.payment_method ?: payMethod,
                        paidAt = order?.paid_at,
                        transactionId = order?.transaction_id,
                    )
                }
            }
            // 没有有效 payment_id 时，按订单号查询支付状态
            if (paymentId.isBlank() || paymentId == "unknown") {
                // Skips the status call when the order detail already supplied a non-blank paid
                // time.
                if (orderId.isNotBlank() && paymentInfo?.paidAt.isNullOrBlank()) {
                    val statusResult = safeApiCall { mallApiService.getOrderPayment(orderId) }
                    if (statusResult is NetworkResult.Success) {
                        val status = statusResult.data
                        // The status response has no transaction field, so the existing
                        // transaction ID is kept.
                        paymentInfo = ActivityOrderPaymentInfo(
                            orderNo = status?.order_id ?: paymentInfo?.orderNo,
                            amount = status?.amount ?: paymentInfo?.amount,
                            paymentMethod = status?.pay_method ?: paymentInfo?.paymentMethod,
                            paidAt = status?.paid_at ?: paymentInfo?.paidAt,
                            transactionId = paymentInfo?.transactionId,
                        )
                    }
                }
                // This branch returns early, so it must clear the loading flag itself.
                isLoading = false
                return@launch
            }
            // Reached only with a payment ID that is neither blank nor "unknown".
            val paymentResult = safeApiCall { mallApiService.getPaymentResult(paymentId) }
            if (paymentResult is NetworkResult.Success) {
                paymentInfo = mergePaymentInfo(paymentInfo, paymentResult.data)
            }
            isLoading = false
        }
    }

    /** mergePaymentInfo 把当前支付信息和支付接口返回值合并，返回值为空的字段保留当前值。 */
    private fun mergePaymentInfo(current: ActivityOrderPaymentInfo?, result: PaymentResultResponse?): ActivityOrderPaymentInfo {
        // With no response body, this returns the current info unchanged, or an empty instance if
        // there is none; it never returns null. For example, a result with a null order_id and a
        // non-null amount keeps the current order number and takes the new amount.
        val safeResult = result ?: return current ?: ActivityOrderPaymentInfo()
        return ActivityOrderPaymentInfo(
            orderNo = safeResult.order_id ?: current?.orderNo,
            amount = safeResult.amount ?: current?.amount,
            paymentMethod = safeResult.payment_method ?: current?.paymentMethod,
            paidAt = safeResult.paid_at ?: current?.paidAt,
            transactionId = safeResult.transaction_id ?: current?.transactionId,
        )
    }
}
