/*
 * Hosts the online payment page for one activity and routes every payment outcome. Screen state
 * lives in remembered MutableState holders that are shared with the content composable, so both
 * sides read and write the same values. Pay events from the view model pass through
 * handlePayEvent, which either navigates on success, shows the failure dialog, warns about WeChat,
 * or opens a full-width dialog for the Alipay URL. When the lifecycle resumes with an Alipay order
 * pending, the screen asks the view model to poll that order, and the poll's events go through the
 * same handler.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.PaymentFailureDialog
import com.fenvovel.mryq.utils.CustomToast

/**
 * Background colour passed to the Scaffold as its container colour.
 */
private val PageBackground = androidx.compose.ui.graphics.Color(0xFFF7F8FA)
private val Orange = androidx.compose.ui.graphics.Color(0xFFFD6D03)
private val TextPrimary = androidx.compose.ui.graphics.Color(0xFF333333)
private val TextSecondary = androidx.compose.ui.graphics.Color(0xFF999999)

@Composable
fun ActivityOnlinePaymentScreen(
    activityId: String,
    onBack: () -> Unit = {},
    onPaymentSuccess: (paymentId: String, title: String, orderId: String, payMethod: String) -> Unit = { _, _, _, _ -> },
    viewModel: ActivityOnlinePaymentViewModel = viewModel()
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val activity = viewModel.activity
    val isLoading = viewModel.isLoading
    // The holders themselves, not just their values, are passed to
    // ActivityOnlinePaymentScreenContent, so writes made there drive the dialogs rendered below.
    val showPaymentFailureDialogState = remember { mutableStateOf(false) }
    val showPayWebViewState = remember { mutableStateOf(false) }
    val payUrlState = remember { mutableStateOf("") }
    val orderIdState = remember { mutableStateOf("") }
    val paymentIdState = remember { mutableStateOf("") }
    var showPaymentFailureDialog by showPaymentFailureDialogState
    var showPayWebView by showPayWebViewState
    var payUrl by payUrlState
    var orderId by orderIdState
    var paymentId by paymentIdState

    // Routes payment events to navigation, the failure dialog or the Alipay page
    fun handleEvent(event: ActivityOnlinePayEvent) {
        handlePayEvent(
            event,
            context,
            onPaymentSuccess,
            onPaymentError = { showPaymentFailureDialog = true },
            onOpenAlipay = { url, orderIdValue, paymentIdValue ->
                payUrl = url
                orderId = orderIdValue
                paymentId = paymentIdValue
                showPayWebView = true
            }
        )
    }

    // Load activity data and start the countdown
    LaunchedEffect(activityId) {
        // Keyed on activityId, so the fetch and the countdown start again only when the id
        // changes.
        viewModel.fetchActivity(activityId)
        viewModel.startCountdown()
    }

    // Handle lifecycle events for Alipay callback
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The delegated state is read here at resume time, so the values are the ones set
                // by the latest OpenAlipay event.
                val orderIdValue = orderId
                val paymentIdValue = paymentId

                // Polling starts only for an Alipay selection with a non-blank order id and no
                // poll already running. This keeps repeated resumes from starting parallel polls.
                if (viewModel.selectedPayment == "alipay" &&
                    !orderIdValue.isNullOrBlank() &&
                    !viewModel.isPollingAlipay
                ) {
                    viewModel.startPollAlipayOrder(
                        orderIdValue,
                        paymentIdValue ?: "unknown",
                        activity?.title.orEmpty()
                    ) { nextEvent ->
                        handleEvent(nextEvent)
                    }
                }
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        // This last expression is the effect's dispose result and receives the same observer and
        // view model, so cleanup can refer to both.
        ActivityOnlinePaymentDisposable(lifecycleOwner, observer, viewModel)
    }

    Scaffold(
        topBar = { CommonNavBar("在线支付", onBack) },
        containerColor = PageBackground
    ) { innerPadding ->
        ActivityOnlinePaymentScreenContent(
            isLoading, activity, viewModel, activityId, context, onPaymentSuccess,
            showPaymentFailureDialogState, payUrlState, orderIdState, paymentIdState, showPayWebViewState,
        )(innerPadding)
    }

    // Set only by an Error event. Dismissing simply clears the flag, while retrying clears it and
    // starts a fresh pay call whose events reach the same handler.
    if (showPaymentFailureDialog) {
        PaymentFailureDialog(
            { showPaymentFailureDialog = false },
            {
                showPaymentFailureDialog = false
                // Retry payment by calling viewModel.pay() again
                viewModel.pay(activityId) { event ->
                    handleEvent(event)
                }
            }
        )
    }

    // A blank URL keeps the dialog hidden even if the flag is set. Turning off
    // usePlatformDefaultWidth lets the page span the full window width.
    if (showPayWebView && !payUrl.isNullOrBlank()) {
        Dialog(
            onDismissRequest = { showPayWebView = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            Surface(color = Color.White) {
                ActivityOnlinePaymentWebViewContent(
                    onClose = { showPayWebView = false },
                    url = payUrl.orEmpty()
                )
            }
        }
    }
}

/**
 * Maps each event kind to one action. Success shows a toast and then calls navigation with
 * paymentId, title, orderId and payMethod in that order. OpenAlipay passes the URL and ids to the
 * caller, WechatUnavailable only warns, and Error defers to onPaymentError.
 */
internal fun handlePayEvent(
    event: ActivityOnlinePayEvent,
    context: Context,
    onNavigateToSuccess: (String, String, String, String) -> Unit,
    onPaymentError: () -> Unit,
    onOpenAlipay: (url: String, orderIdValue: String, paymentIdValue: String) -> Unit
) {
    when (event) {
        is ActivityOnlinePayEvent.Success -> {
            // The toast is raised before navigation, so it appears even if the callback leaves
            // this screen.
            CustomToast.success(context, "支付成功")
            onNavigateToSuccess(event.paymentId, event.title, event.orderId, event.payMethod)
        }
        is ActivityOnlinePayEvent.OpenAlipay -> {
            onOpenAlipay(event.payUrl, event.orderId, event.paymentId)
        }
        ActivityOnlinePayEvent.WechatUnavailable -> {
            CustomToast.warning(context, "微信支付暂未开通，请选择支付宝或余额支付")
        }
        is ActivityOnlinePayEvent.Error -> {
            onPaymentError()
        }
    }
}
