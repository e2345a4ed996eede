/*
 * Drives a paid activity enrollment screen: it loads the activity detail, runs a 30-minute
 * countdown and handles payment. pay first enrolls to create an order. It then either pays from
 * balance on the spot, or gets an Alipay pay URL and passes it to the caller through OpenAlipay.
 * The caller then calls startPollAlipayOrder, which checks the order status every two seconds
 * until it reaches a final state or times out. isPaying and payStatusText are shared by pay and
 * polling, and outcomes reach the caller only through the onEvent callback.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.PayOrderRequest
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import com.fenvovel.mryq.network.safeApiCall
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ActivityOnlinePaymentViewModel : ViewModel() {

    private val activityRepository = ActivityRemoteRepository()
    private val activityApiService = NetworkManager.create(ActivityApiService::class.java)
    private val mallApiService = NetworkManager.create(MallApiService::class.java)

    var activity by mutableStateOf<ActivityItem?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var loadError by mutableStateOf<String?>(null)
        private set

    /**
     * The UI may set this freely. pay lets only "alipay" and "balance" through, so the default
     * "wechat" ends with a WechatUnavailable event and no network call.
     */
    var selectedPayment by mutableStateOf("wechat")

    var isPaying by mutableStateOf(false)
        private set

    var payStatusText by mutableStateOf<String?>(null)
        private set

    /**
     * Starts at 1800, shown as 30:00. No code here resets it, so a restarted countdown resumes
     * from the current value.
     */
    var remainingSeconds by mutableIntStateOf(PAYMENT_TIMEOUT_SECONDS)
        private set

    var isPollingAlipay by mutableStateOf(false)
        private set

    /**
     * Kept so that a restart cancels the previous loop and onCleared can stop both jobs.
     */
    private var countdownJob: Job? = null
    private var pollJob: Job? = null

    fun fetchActivity(activityId: String) {
        // A blank id leaves activity and loadError as they were.
        if (activityId.isBlank()) return

        viewModelScope.launch {
            isLoading = true
            // Cleared first so that a retry hides the old error while it loads.
            loadError = null
            val result = activityRepository.getActivityDetail(activityId)
            when (result) {
                is NetworkResult.Success -> activity = result.data
                is NetworkResult.Error -> loadError = result.errorMessage()
            }
            isLoading = false
        }
    }

    fun startCountdown() {
        // Cancelling first keeps a single loop decrementing; two loops would count down twice as
        // fast.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // The loop stops at zero, so the value never goes negative; e.g. at 61 it reads 01:00
            // after about one second.
            while (isActive && remainingSeconds > 0) {
                delay(1000)
                remainingSeconds--
            }
        }
    }

    fun stopCountdown() {
        // remainingSeconds is kept, so a later startCountdown continues from the paused value.
        countdownJob?.cancel()
    }

    fun pay(activityId: String, onEvent: (ActivityOnlinePayEvent) -> Unit) {
        // Blocks double taps. A running poll also holds isPaying true, so pay cannot start a
        // second order meanwhile.
        if (isPaying) return

        when (selectedPayment) {
            "alipay",
            "balance" -> Unit
            "wechat" -> {
                onEvent(ActivityOnlinePayEvent.WechatUnavailable)
                return
            }
            else -> {
                onEvent(ActivityOnlinePayEvent.Error("暂不支持该支付方式"))
                return
            }
        }

        viewModelScope.launch {
            try {
                isPaying = true
                payStatusText = "创建订单中..."
                // The title and method are captured once, so changing selectedPayment mid-request
                // cannot switch branches.
                val activityTitle = activity?.title.orEmpty()
                val payMethod = selectedPayment
                val enrollResult = safeApiCall {
                    activityApiService.enrollPaidActivity(
                        activityId,
                        mapOf("pay_method" to payMethod)
                    )
                }
                // Turning Error into an exception sends every failure path to the single catch
                // below, and a blank message gets a default text.
                if (enrollResult is NetworkResult.Error) {
                    throw Exception(enrollResult.errorMessage().ifBlank { "创建订单失败" })
                }
                val enrollBody = (enrollResult as NetworkResult.Success).data
                // An order id is required; without it both payment branches are impossible, so the
                // flow aborts here.
                val orderId = PaymentJsonHelper.extractOrderId(enrollBody)
                    ?: throw Exception("创建订单失败：未返回order_id")

                // The enroll response may already carry a pay URL and a payment id under either
                // key spelling. These values act as fallbacks for the later response.
                var payUrl = PaymentJsonHelper.extractStringField(enrollBody, "pay_url")
                var paymentId = PaymentJsonHelper.extractStringField(enrollBody, "payment_id")
                    ?: PaymentJsonHelper.extractStringField(enrollBody, "paymentId")

                if (payMethod == "balance") {
                    payStatusText = "支付中..."
                    val resolvedPaymentId = payWithBalance(orderId, paymentId)
                    onEvent(
                        ActivityOnlinePayEvent.Success(
                            paymentId = resolvedPaymentId,
                            title = activityTitle,
                            orderId = orderId,
                            payMethod = payMethod
                        )
                    )
                } else {
                    payStatusText = "发起支付宝支付中..."
                    val payResult = safeApiCall {
                        mallApiService.payOrderForAppRaw(
                            request = PayOrderRequest(
                                order_id = orderId,
                                pay_method = "alipay"
                            )
                        )
                    }
                    if (payResult is NetworkResult.Error) {
                        throw Exception(payResult.errorMessage().ifBlank { "发起支付失败" })
                    }
                    val payBody = (payResult as NetworkResult.Success).data
                    // Values from the pay response win, and the enroll values are used only when
                    // these are missing.
                    payUrl = PaymentJsonHelper.extractStringField(payBody, "pay_url") ?: payUrl
                    paymentId = PaymentJsonHelper.extractStringField(payBody, "payment_id")
                        ?: PaymentJsonHelper.extractStringField(payBody, "paymentId")
                        ?: paymentId

                    // Only Alipay needs a URL; the balance branch never checks it.
                    if (payUrl.isNullOrBlank()) {
                        throw Exception("未获取到支付链接")
                    }
                    onEvent(
                        ActivityOnlinePayEvent.OpenAlipay(
                            payUrl = payUrl,
                            orderId = orderId,
                            paymentId = paymentId ?: "unknown"
                        )
                    )
                }
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this rethrow a cancelled scope
                // would be reported as a payment error.
                throw e
            } catch (e: Exception) {
                onEvent(
                    ActivityOnlinePayEvent.Error(
                        e.message ?: "支付失败"
                    )
                )
            } finally {
                // After OpenAlipay the caller may already have started polling, which owns these
                // flags; resetting them here would clear the polling busy state.
                if (!isPollingAlipay) {
                    isPaying = false
                    payStatusText = null
                }
            }
        }
    }

    fun startPollAlipayOrder(
        orderId: String,
        paymentId: String,
        title: String,
        onEvent: (ActivityOnlinePayEvent) -> Unit
    ) {
        if (isPollingAlipay) return
        // Clears any finished or stale job reference before starting anew.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            isPollingAlipay = true
            isPaying = true
            payStatusText = "支付结果查询中..."
            try {
                // The window is 1,800,000 ms, matching the countdown's 1800 seconds.
                val startTime = System.currentTimeMillis()
                while (System.currentTimeMillis() - startTime < PAYMENT_TIMEOUT_MS) {
                    // Failed requests and pending statuses fall through to the delay and are
                    // retried.
                    val res = safeApiCall { mallApiService.getOrderDetail(orderId) }
                    if (res is NetworkResult.Success) {
                        val status = res.data?.order?.status
                        if (!PaymentJsonHelper.isPendingOrderStatus(status)) {
                            when {
                                // Cancelled is checked before paid, and any other final status is
                                // reported with its raw value.
                                status?.lowercase() == "cancelled" -> {
                                    onEvent(ActivityOnlinePayEvent.Error("订单已取消"))
                                    // return@launch still runs the finally block, so the busy
                                    // flags are cleared on every exit.
                                    return@launch
                                }
                                PaymentJsonHelper.isPaidOrderStatus(status) -> {
                                    onEvent(
                                        ActivityOnlinePayEvent.Success(
                                            paymentId = paymentId,
                                            title = title,
                                            orderId = orderId,
                                            payMethod = "alipay"
                                        )
                                    )
                                    return@launch
                                }
                                else -> {
                                    onEvent(ActivityOnlinePayEvent.Error("支付未完成，状态: $status"))
                                    return@launch
                                }
                            }
                        }
                    }
                    // With a two-second gap, a full window makes at most about 900 queries, fewer
                    // once request time is counted.
                    delay(2000)
                }
                onEvent(ActivityOnlinePayEvent.Error("支付结果查询超时"))
            } finally {
                // Also runs on cancellation, so cancelPolling and onCleared leave the UI idle.
                isPollingAlipay = false
                isPaying = false
                payStatusText = null
            }
        }
    }

    fun cancelPolling() {
        pollJob?.cancel()
        // Set at once so pay is unblocked immediately; isPaying and payStatusText are reset by the
        // job's finally when cancellation completes.
        isPollingAlipay = false
    }

    /**
     * Throws on any failed payment so that pay's catch reports it, and returns a payment id, or
     * "unknown" once the payment was accepted.
     */
    private suspend fun payWithBalance(orderId: String, createdPaymentId: String?): String {
        val payResult = safeApiCall {
            mallApiService.payOrderForAppRaw(
                request = PayOrderRequest(
                    order_id = orderId,
                    pay_method = "balance"
                )
            )
        }
        val payBody = when (payResult) {
            is NetworkResult.Success -> payResult.data
            is NetworkResult.Error -> throw Exception(payResult.errorMessage().ifBlank { "支付失败" })
        }
        val status = PaymentJsonHelper.extractStringField(payBody, "status")
        // A missing status counts as success. Otherwise the status must be a paid status or
        // "success" in any letter case.
        if (status != null && !PaymentJsonHelper.isPaidOrderStatus(status) && !status.equals("success", ignoreCase = true)) {
            throw Exception("支付未完成，状态: $status")
        }
        // The id is looked up in the pay response under both spellings, then the id from
        // enrollment is used.
        val resolvedPaymentId = PaymentJsonHelper.extractStringField(payBody, "payment_id")
            ?: PaymentJsonHelper.extractStringField(payBody, "paymentId")
            ?: createdPaymentId
        if (!resolvedPaymentId.isNullOrBlank()) return resolvedPaymentId

        // This extra lookup runs only when no id is known. Its failure gives "unknown" rather than
        // an error, because the payment itself already went through.
        val paymentResult = safeApiCall { mallApiService.getOrderPayment(orderId) }
        return when (paymentResult) {
            is NetworkResult.Success -> paymentResult.data.payment_id ?: "unknown"
            is NetworkResult.Error -> "unknown"
        }
    }

    fun formatCountdown(): String {
        // E.g. 125 seconds gives 2 and 5, formatted as "02:05".
        val minutes = remainingSeconds / 60
        val seconds = remainingSeconds % 60
        return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds)
    }

    fun formatAmount(): String {
        // Before the activity loads this shows "0.00"; a fee of 12.5 shows "12.50".
        val totalAmount = activity?.fee ?: 0.0
        return String.format(Locale.CHINA, "%.2f", totalAmount)
    }

    override fun onCleared() {
        // Stops both loops so they never touch state after the ViewModel is gone.
        countdownJob?.cancel()
        pollJob?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Both constants mean 30 minutes and must stay equal so the countdown and the polling
         * window end together.
         */
        private const val PAYMENT_TIMEOUT_SECONDS = 1800
        private const val PAYMENT_TIMEOUT_MS = 30 * 60 * 1000L
    }
}
