/*
 * Runs the pay action of a pending-payment screen. It either reuses an existing order id or
 * creates an order for a product, activity or course, and then pays that order by balance or by
 * handing an Alipay link to a web view. Progress, debug output and the Alipay hand-off all go
 * through Compose MutableState holders passed in by the caller. Every network call is wrapped in
 * safeApiCall, and each Error result or missing field becomes an exception that the one catch
 * block shows as a failure toast. A balance payment ends in onNavigateToSuccess, and a course that
 * is already enrolled ends in onBack.
 */
package com.fenvovel.mryq.ui.feature.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.model.CreateOrderRequest
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.feature.activity.PaymentJsonHelper.extractOrderId
import com.fenvovel.mryq.ui.feature.activity.PaymentJsonHelper.extractStringField
import com.fenvovel.mryq.ui.feature.activity.PaymentJsonHelper.isPaidOrderStatus
import com.fenvovel.mryq.ui.feature.order.createOrderRaw as createAlipayOrder
import com.fenvovel.mryq.ui.feature.order.enrollPaidActivityWithPayMethod as createActivityOrder
import com.fenvovel.mryq.ui.feature.order.fetchOrderPaymentStatus as fetchPaymentStatus
import com.fenvovel.mryq.ui.feature.order.payOrderByAlipay as payAlipay
import com.fenvovel.mryq.ui.feature.order.payOrderByBalance as payBalance
import com.fenvovel.mryq.ui.feature.order.purchaseCourseWithPayMethod as createCourseOrder
import com.fenvovel.mryq.utils.CustomToast
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds only what it is given; all results leave through the MutableState fields and the two
 * callbacks, so one instance can run execute and be dropped.
 */
class PendingPaymentAction(
    private val isExistingOrder: Boolean,
    private val id: String,
    private val type: String,
    private val context: Context,
    private val onBack: () -> Unit,
    private val onNavigateToSuccess: (String, String) -> Unit,
    private val title: String,
    private val isPaying: MutableState<Boolean>,
    private val payStatusText: MutableState<String?>,
    private val selectedAddress: MutableState<AddressItem?>,
    private val selectedPayment: MutableState<String>,
    private val mallApiService: MallApiService,
    private val gson: Gson,
    private val debugJson: MutableState<String?>,
    private val activityApiService: ActivityApiService,
    private val showDebugDialog: MutableState<Boolean>,
    private val payUrl: MutableState<String?>,
    private val alipayOrderId: MutableState<String?>,
    private val alipayPaymentId: MutableState<String?>,
    private val showPayWebView: MutableState<Boolean>,
    private val isPollingAlipay: MutableState<Boolean>,
) {
    /**
     * Runs in two stages: the when block resolves orderId, paymentId and payLink, then the pay
     * stage uses them for the method read at the start.
     */
    suspend fun execute() {
        // The method is read once, so the order and its payment go through the same method even
        // if the selection changes while the order is being created.
        val payMethod = selectedPayment.value
        // Set before any call and cleared in finally, so the busy flag resets on every exit,
        // including the early return for an enrolled course.
        isPaying.value = true
        payStatusText.value = if (isExistingOrder) "发起支付中..." else "创建订单中..."
        try {
            // All three start null; each creation branch fills what its response offers, and the
            // pay stage may overwrite paymentId and payLink.
            var orderId: String? = null
            var paymentId: String? = null
            var payLink: String? = null
            when {
                // An existing order skips creation, so payLink stays null and the Alipay stage
                // must get the URL from its own pay call.
                isExistingOrder -> orderId = id
                // Both type strings share the mall product path.
                type == "prod_sf_member_001" || type == "product" -> {
                    // Quantity is fixed at 1, and address_id is null when no address has been
                    // picked.
                    val orderRequest = CreateOrderRequest(
                        address_id = selectedAddress.value?.address_id,
                        product_id = id,
                        quantity = 1,
                        pay_method = selectedPayment.value
                    )
                    // For Alipay the raw creation response is read field by field through
                    // PaymentJsonHelper; other methods use the typed order response.
                    if (selectedPayment.value == "alipay") {
                        val alipayResult = safeApiCall { createAlipayOrder(mallApiService, orderRequest) }
                        when (alipayResult) {
                            is NetworkResult.Success -> {
                                val orderData = alipayResult.data
                                captureDebug(gson, debugJson, orderData)
                                // The payment id is looked up under both key spellings, and the
                                // first non-null one wins.
                                payLink = extractStringField(orderData, "pay_url")
                                paymentId = extractStringField(orderData, "payment_id")
                                    ?: extractStringField(orderData, "paymentId")
                                orderId = extractOrderId(orderData)
                                // A missing order id stops here, before any payment is tried.
                                if (orderId == null) throw Exception("创建订单失败：未返回order_id")
                            }
                            is NetworkResult.Error -> throw Exception(alipayResult.exception.message ?: "创建订单失败")
                        }
                    } else {
                        val orderResult = safeApiCall { createOrder(mallApiService, orderRequest) }
                        when (orderResult) {
                            is NetworkResult.Success -> {
                                val orderData = orderResult.data
                                captureDebug(gson, debugJson, orderData)
                                val payResult = orderData.alipay
                                // A pay_url nested under alipay is preferred over the top-level
                                // one.
                                payLink = payResult?.pay_url ?: orderData.pay_url
                                paymentId = orderData.payment_id
                                orderId = orderData.order_id
                            }
                            is NetworkResult.Error -> throw Exception(orderResult.exception.message ?: "创建订单失败")
                        }
                    }
                }
                // The activity order response is parsed the same way as the raw Alipay product
                // response.
                type == "activity" -> {
                    val activityResult = safeApiCall {
                        createActivityOrder(activityApiService, id, selectedPayment)
                    }
                    when (activityResult) {
                        is NetworkResult.Success -> {
                            val orderData = activityResult.data
                            captureDebug(gson, debugJson, orderData)
                            payLink = extractStringField(orderData, "pay_url")
                            paymentId = extractStringField(orderData, "payment_id")
                                ?: extractStringField(orderData, "paymentId")
                            orderId = extractOrderId(orderData)
                            if (orderId == null) throw Exception("创建订单失败：未返回order_id")
                        }
                        is NetworkResult.Error -> throw Exception(activityResult.exception.message ?: "创建订单失败")
                    }
                }
                type == "course" -> {
                    val courseResult = safeApiCall {
                        createCourseOrder(activityApiService, id, selectedPayment)
                    }
                    when (courseResult) {
                        is NetworkResult.Success -> {
                            val orderData = courseResult.data
                            captureDebug(gson, debugJson, orderData)
                            payLink = extractStringField(orderData, "pay_url")
                            paymentId = extractStringField(orderData, "payment_id")
                                ?: extractStringField(orderData, "paymentId")
                            orderId = extractOrderId(orderData)
                            // isNullOrBlank treats an empty order id the same as a missing one.
                            if (orderId.isNullOrBlank()) {
                                // Without an order id the course may already be enrolled (e.g. free courses)
                                val orderStatus = extractStringField(orderData, "status")
                                    ?.lowercase()
                                val statusMessage = extractStringField(orderData, "message")
                                // Any of the three statuses passes, and so does a message
                                // containing 已 even when the status is null; if none matches, the
                                // missing id is an error.
                                if (
                                    orderStatus == "enrolled_free" ||
                                    orderStatus == "enrolled" ||
                                    orderStatus == "already_enrolled" ||
                                    statusMessage?.contains("已") == true
                                ) {
                                    CustomToast.success(context, statusMessage ?: "购买成功")
                                    onBack()
                                    // Returning from inside try still runs finally, so isPaying
                                    // and the status text are reset.
                                    return
                                }
                                throw Exception("创建订单失败：未返回order_id")
                            }
                        }
                        is NetworkResult.Error -> throw Exception(courseResult.exception.message ?: "创建订单失败")
                    }
                }
                else -> throw Exception("暂不支持该类型支付")
            }

            // Branches on the method captured at the start, not on the current selection.
            if (payMethod == "balance") {
                payStatusText.value = "支付中..."
                val payResult = safeApiCall { payBalance(mallApiService, orderId) }
                // Stays "unknown" and is still passed to the success screen if no payment id can
                // be found.
                var successPaymentId = "unknown"
                when (payResult) {
                    is NetworkResult.Success -> {
                        val payData = payResult.data
                        captureDebug(gson, debugJson, payData)
                        val status = extractStringField(payData, "status")
                        // A missing status is accepted. A present status must be a paid status or
                        // "success" (any case): "pending" throws, while null carries on.
                        if (status != null && !isPaidOrderStatus(status) && !status.equals("success", ignoreCase = true)) {
                            throw Exception("支付未完成，状态: $status")
                        }
                        // The pay response's id replaces the creation id only when one was
                        // returned.
                        val resolvedPaymentId = extractStringField(payData, "payment_id")
                            ?: extractStringField(payData, "paymentId")
                        if (resolvedPaymentId != null) {
                            paymentId = resolvedPaymentId
                        }
                        if (!paymentId.isNullOrBlank()) {
                            successPaymentId = paymentId
                        } else {
                            // Fall back to the order's payment status to find the payment id
                            val statusResult = safeApiCall { fetchPaymentStatus(mallApiService, orderId) }
                            if (statusResult is NetworkResult.Success) {
                                captureDebug(gson, debugJson, statusResult.data)
                                statusResult.data.payment_id?.let { successPaymentId = it }
                            }
                        }
                    }
                    is NetworkResult.Error -> throw Exception(payResult.exception.message ?: "支付失败")
                }
                // The toast is shown before navigating, and the success screen gets the payment id
                // and the item title.
                CustomToast.success(context, "支付成功")
                onNavigateToSuccess(successPaymentId, title)
            } else if (payMethod == "alipay") {
                payStatusText.value = "发起支付宝支付中..."
                val alipayResult = safeApiCall { payAlipay(mallApiService, orderId) }
                when (alipayResult) {
                    is NetworkResult.Success -> {
                        val payData = alipayResult.data
                        captureDebug(gson, debugJson, payData)
                        // Non-blank values from the pay call replace the creation values; blank or
                        // missing ones keep what creation returned.
                        val resolvedPayUrl = extractStringField(payData, "pay_url")
                        val resolvedPaymentId = extractStringField(payData, "payment_id")
                            ?: extractStringField(payData, "paymentId")
                        if (!resolvedPayUrl.isNullOrBlank()) {
                            payLink = resolvedPayUrl
                        }
                        if (!resolvedPaymentId.isNullOrBlank()) {
                            paymentId = resolvedPaymentId
                        }
                        // For example, an existing order whose pay call returns no pay_url leaves
                        // payLink null. The debug dialog then opens with the captured JSON, and
                        // the failure toast follows.
                        if (payLink.isNullOrBlank()) {
                            showDebugDialog.value = true
                            throw Exception("未获取到支付链接")
                        }
                        // The URL and ids are set before showPayWebView, so they are already in
                        // place when the web view is shown.
                        payUrl.value = payLink
                        alipayOrderId.value = orderId
                        // "unknown" is stored when neither creation nor the pay call gave a
                        // payment id.
                        alipayPaymentId.value = paymentId ?: "unknown"
                        showPayWebView.value = true
                    }
                    is NetworkResult.Error -> throw Exception(alipayResult.exception.message ?: "发起支付失败")
                }
            } else {
                throw Exception("暂不支持该支付方式")
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not caught by the general handler below
            // and shown as a payment failure.
            throw e
        } catch (e: Exception) {
            // Every exception thrown above, including those built from error results, ends here as
            // a failure toast.
            CustomToast.failure(context, e.message ?: "支付失败")
        } finally {
            isPaying.value = false
            // The status text is left as it is while isPollingAlipay is true, so this method does
            // not clear it during polling.
            if (!isPollingAlipay.value) {
                payStatusText.value = null
            }
        }
    }
}
