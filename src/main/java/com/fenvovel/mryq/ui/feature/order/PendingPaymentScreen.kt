/*
 * Runs the checkout page for four kinds of purchase: an existing order, a course, an activity, or
 * a product (membership included). The page first loads what is being bought, either directly from
 * the order API or through the matching detail ViewModel, then turns the result into one title /
 * subtitle / price / image set. Address, pay method, pay progress, Alipay and debug-dialog state
 * are all remembered MutableStates owned here and shared with PendingPaymentBarContent and
 * PendingPaymentScreenContent, which read and write them. When the Alipay WebView closes, an
 * effect polls the order status a fixed number of times and reports success or failure.
 */
package com.fenvovel.mryq.ui.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.ComposeWebView
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.feature.activity.PaymentJsonHelper
import com.fenvovel.mryq.ui.feature.home.details.ActivityDetailViewModel
import com.fenvovel.mryq.ui.feature.interest.CourseDetailViewModel
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private val PageBackground = Color(0xFFF7F8FA)
private val Orange = Color(0xFFFF7E22)
private val TextPrimary = Color(0xFF333333)
private val TextSecondary = Color(0xFF999999)

/** Order id types: "order" pays an order that already exists, the others create one first. */
private const val EXISTING_ORDER_TYPE = "order"
/**
 * Compared against both contentType and id. A matching contentType makes the page a product
 * checkout, and a matching id turns off the shipping address.
 */
private const val MEMBER_PRODUCT_ID = "prod_sf_member_001"

/**
 * 待支付（结算）页：课程 / 活动 / 商品 / 会员。
 * Loads what is being bought, lets the user pick an address (physical products only) and a pay
 * method, then runs one [PendingPaymentAction] per tap on the bottom bar.
 */
@Composable
fun PendingPaymentScreen(
    id: String,
    contentType: String,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    onPaymentSuccess: (paymentId: String, title: String) -> Unit = { _, _ -> },
    selectedAddress: AddressItem? = null,
    onClearSelectedAddress: () -> Unit = {},
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // All four ViewModels are created whatever the contentType, but only the one matching it is
    // asked to load.
    val activityViewModel: ActivityDetailViewModel = viewModel()
    val courseViewModel: CourseDetailViewModel = viewModel()
    val productViewModel: ProductViewModel = viewModel()
    val addressViewModel: AddressViewModel = viewModel()
    val mallApiService = remember { NetworkManager.create(MallApiService::class.java) }
    val activityApiService = remember { NetworkManager.create(ActivityApiService::class.java) }
    val gson = remember { Gson() }

    // Only the exact string "order" counts as an existing order. Any other type goes through a
    // create-order path in the bar.
    val isExistingOrder = contentType == EXISTING_ORDER_TYPE
    val isProduct = contentType == "product" || contentType == MEMBER_PRODUCT_ID
    // Membership is virtual, so only other products are shipped.
    val needShippingAddress = isProduct && id != MEMBER_PRODUCT_ID

    // Set only while an existing order loads. The detail ViewModels track their own loading flags.
    val orderLoading = remember { mutableStateOf(false) }
    val orderTitle = remember { mutableStateOf("") }
    val orderPrice = remember { mutableStateOf("") }
    val orderImage = remember { mutableStateOf("") }
    val selectedAddressState = remember { mutableStateOf<AddressItem?>(null) }
    // Holds "alipay" or "balance", the keys PaymentMethodItem writes. Alipay is selected when the
    // page opens.
    val selectedPayment = remember { mutableStateOf("alipay") }
    val isPaying = remember { mutableStateOf(false) }
    val payStatusText = remember { mutableStateOf<String?>(null) }
    // The pay job is held here only so the bar content can read and replace it across
    // recompositions.
    val payJob = remember { mutableStateOf<Job?>(null) }
    val debugJson = remember { mutableStateOf<String?>(null) }
    val showDebugDialog = remember { mutableStateOf(false) }
    val payUrl = remember { mutableStateOf<String?>(null) }
    // The order id of a started Alipay payment. While it is non-null, closing the pay WebView
    // triggers a status poll. It is set back to null when the poll ends.
    val alipayOrderId = remember { mutableStateOf<String?>(null) }
    val alipayPaymentId = remember { mutableStateOf<String?>(null) }
    val showPayWebView = remember { mutableStateOf(false) }
    // Stops a second poll from starting while one is running.
    val isPollingAlipay = remember { mutableStateOf(false) }

    // 加载待支付内容
    LaunchedEffect(id, contentType) {
        // An empty id loads nothing, so the page shows blank fields.
        if (id.isEmpty()) return@LaunchedEffect
        when {
            isExistingOrder -> {
                orderLoading.value = true
                val result = safeApiCall { mallApiService.getOrderDetail(id) }
                if (result is NetworkResult.Success) {
                    val order = result.data?.order
                    // The first item is taken from the response's item list, or else from the
                    // order's own list. The title falls back to the order number when there is no
                    // item name.
                    val firstItem = result.data?.items?.firstOrNull() ?: order?.items?.firstOrNull()
                    orderTitle.value = firstItem?.name ?: order?.order_no.orEmpty()
                    // Two decimals always, so a pay_amount of 12.5 shows "12.50". A missing order
                    // gives an empty price.
                    orderPrice.value = order?.let { "%.2f".format(it.pay_amount) }.orEmpty()
                    orderImage.value = firstItem?.cover.orEmpty()
                } else if (result is NetworkResult.Error) {
                    // Only Error shows a toast. Either way orderLoading is then reset.
                    CustomToast.failure(context, result.exception.message ?: "订单加载失败")
                }
                orderLoading.value = false
            }
            // Course and activity are checked before isProduct. A type that matches none of the
            // branches loads nothing.
            contentType == "course" -> courseViewModel.fetchCourseDetail(id)
            contentType == "activity" -> activityViewModel.fetchActivityDetail(id)
            isProduct -> productViewModel.fetchProductDetail(id)
        }
    }

    // 需要收货地址时，默认选中默认地址（没有则第一个）
    LaunchedEffect(needShippingAddress) {
        // Addresses are fetched only for physical products. Other types never touch the address
        // list.
        if (needShippingAddress) addressViewModel.fetchAddresses()
    }
    val addresses = addressViewModel.addresses
    // A default is chosen only while nothing is selected: the default-flagged address, or the
    // first one if none is flagged. Later refreshes of the list never replace a user's choice.
    LaunchedEffect(addresses) {
        if (selectedAddressState.value == null && addresses.isNotEmpty()) {
            selectedAddressState.value = addresses.firstOrNull { it.is_default } ?: addresses.first()
        }
    }
    // 从地址列表页选回的地址覆盖当前选择，用后清掉回传值
    LaunchedEffect(selectedAddress) {
        // An address passed back from the list page always overrides the current choice. The
        // effect above only fills an empty choice, so it cannot replace this one.
        if (selectedAddress != null) {
            selectedAddressState.value = selectedAddress
            onClearSelectedAddress()
        }
    }

    val isLoading: Boolean
    val title: String
    val subTitle: String
    val price: String
    val imageUrl: String
    val detailError: String
    // Turns whichever source is active into one set of display values. An existing order uses
    // isLoading = false here because its own loading state goes separately as orderLoading.
    when {
        isExistingOrder -> {
            isLoading = false
            title = orderTitle.value
            subTitle = ""
            price = orderPrice.value
            imageUrl = orderImage.value
            detailError = ""
        }
        contentType == "course" -> {
            val course = courseViewModel.course
            isLoading = courseViewModel.isLoading
            title = course?.title.orEmpty()
            subTitle = course?.instructor_name.orEmpty()
            price = course?.let { "%.2f".format(it.price) }.orEmpty()
            // cover_image is preferred. If it is null, cover is used, and then an empty string.
            imageUrl = course?.cover_image ?: course?.cover.orEmpty()
            detailError = courseViewModel.error.orEmpty()
        }
        contentType == "activity" -> {
            val activity = activityViewModel.activity
            isLoading = activityViewModel.isLoading
            title = activity?.title.orEmpty()
            subTitle = activity?.start_time.orEmpty()
            price = activity?.let { "%.2f".format(it.fee) }.orEmpty()
            imageUrl = activity?.cover.orEmpty()
            detailError = activityViewModel.error.orEmpty()
        }
        else -> {
            val product = productViewModel.product
            isLoading = productViewModel.isLoading
            title = product?.name.orEmpty()
            subTitle = product?.description.orEmpty()
            // The sale price is used when present, else originalPrice. 99.0 shows "99.00", and
            // both missing gives an empty price.
            price = (product?.price ?: product?.originalPrice)?.let { "%.2f".format(it) }.orEmpty()
            imageUrl = product?.coverUrl ?: product?.cover.orEmpty()
            detailError = productViewModel.error.orEmpty()
        }
    }

    // 支付宝页关闭后查询订单支付状态
    LaunchedEffect(showPayWebView.value) {
        // Runs each time the WebView flag changes. It polls only when the WebView has just closed,
        // an Alipay order id exists, and no poll is running, so opening the WebView or the first
        // composition does nothing.
        val orderId = alipayOrderId.value
        if (showPayWebView.value || orderId.isNullOrBlank() || isPollingAlipay.value) return@LaunchedEffect
        // Effect cancellation, for example when the page leaves composition, cancels the poll too.
        // Its finally block still resets the pay flags.
        pollAlipayOrder(
            mallApiService = mallApiService,
            orderId = orderId,
            isPolling = isPollingAlipay,
            isPaying = isPaying,
            payStatusText = payStatusText,
            onPaid = { paymentId ->
                alipayOrderId.value = null
                CustomToast.success(context, "支付成功")
                onPaymentSuccess(paymentId ?: alipayPaymentId.value ?: "unknown", title)
            },
            onUnpaid = { message ->
                alipayOrderId.value = null
                CustomToast.warning(context, message)
            },
        )
    }

    // The bar and the content get the same MutableState objects, so a change made in one is seen
    // at once by the other and by the poll effect.
    Scaffold(
        topBar = { CommonNavBar("确认订单", onBack) },
        bottomBar = {
            PendingPaymentBarContent(
                needShippingAddress = needShippingAddress,
                context = context,
                coroutineScope = coroutineScope,
                isExistingOrder = isExistingOrder,
                id = id,
                type = contentType,
                mallApiService = mallApiService,
                gson = gson,
                activityApiService = activityApiService,
                onBack = onBack,
                onNavigateToSuccess = onPaymentSuccess,
                title = title,
                price = price,
                isPayingState = isPaying,
                selectedAddressState = selectedAddressState,
                payJobState = payJob,
                payStatusTextState = payStatusText,
                selectedPaymentState = selectedPayment,
                debugJsonState = debugJson,
                showDebugDialogState = showDebugDialog,
                payUrlState = payUrl,
                alipayOrderIdState = alipayOrderId,
                alipayPaymentIdState = alipayPaymentId,
                showPayWebViewState = showPayWebView,
                isPollingAlipayState = isPollingAlipay,
            )
        },
        containerColor = PageBackground,
    ) { padding ->
        PendingPaymentScreenContent(
            isLoading = isLoading,
            isExistingOrder = isExistingOrder,
            title = title,
            detailError = detailError,
            subTitle = subTitle,
            price = price,
            imageUrl = imageUrl,
            needShippingAddress = needShippingAddress,
            onNavigate = onNavigate,
            orderLoading = orderLoading,
            id = id,
            type = contentType,
            activityViewModel = activityViewModel,
            courseViewModel = courseViewModel,
            productViewModel = productViewModel,
            selectedAddress = selectedAddressState,
            selectedPayment = selectedPayment,
            isPaying = isPaying,
            payStatusText = payStatusText,
            showPayWebView = showPayWebView,
            payUrl = payUrl,
            showDebugDialog = showDebugDialog,
            debugJson = debugJson,
        )(padding)
    }
}

/**
 * Checks the order's payment status a bounded number of times. A paid status ends with onPaid; a
 * cancelled or failed one, or still unpaid after the last try, ends with onUnpaid.
 */
private suspend fun pollAlipayOrder(
    mallApiService: MallApiService,
    orderId: String,
    isPolling: MutableState<Boolean>,
    isPaying: MutableState<Boolean>,
    payStatusText: MutableState<String?>,
    onPaid: (String?) -> Unit,
    onUnpaid: (String) -> Unit,
) {
    // These three flags are set before the first request and always reset in finally, including on
    // cancellation. The overlay and the pay button state follow the polling.
    isPolling.value = true
    isPaying.value = true
    payStatusText.value = "支付结果查询中..."
    try {
        // With 5 attempts and 2000ms between them, there are 4 waits, so giving up takes about 8
        // seconds plus request time.
        repeat(ALIPAY_POLL_ATTEMPTS) { attempt ->
            val result = safeApiCall { fetchOrderPaymentStatus(mallApiService, orderId) }
            // A failed request or an unknown status is not final. The loop just moves on to the
            // next attempt.
            if (result is NetworkResult.Success) {
                val status = result.data.status
                when {
                    PaymentJsonHelper.isPaidOrderStatus(status) -> {
                        onPaid(result.data.payment_id)
                        return
                    }
                    // The comparison ignores case, so "CANCELLED" and "Failed" also stop polling
                    // at once.
                    status?.lowercase() == "cancelled" || status?.lowercase() == "failed" -> {
                        onUnpaid("支付未完成，状态: $status")
                        return
                    }
                }
            }
            // No wait after the last attempt, so the unpaid message comes right after the fifth
            // check.
            if (attempt < ALIPAY_POLL_ATTEMPTS - 1) delay(ALIPAY_POLL_INTERVAL_MS)
        }
        onUnpaid("订单未支付，可在我的订单中继续支付")
    } finally {
        isPolling.value = false
        isPaying.value = false
        payStatusText.value = null
    }
}

/**
 * How many status checks one Alipay poll makes.
 */
private const val ALIPAY_POLL_ATTEMPTS = 5
/**
 * Delay between checks, in milliseconds.
 */
private const val ALIPAY_POLL_INTERVAL_MS = 2000L

/** The bar's coroutine body: one [PendingPaymentAction] run per launch. */
internal class PendingPaymentCoroutine(
    private val isExistingOrder: Boolean,
    private val id: String,
    private val type: String,
    private val context: android.content.Context,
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
) : suspend (CoroutineScope) -> Unit {
    /**
     * Builds a new PendingPaymentAction from the stored values on every run, so each tap gets its
     * own action. Writes go to the shared MutableStates the screen renders.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        PendingPaymentAction(
            isExistingOrder, id, type, context, onBack, onNavigateToSuccess, title, isPaying,
            payStatusText, selectedAddress, selectedPayment, mallApiService, gson, debugJson,
            activityApiService, showDebugDialog, payUrl, alipayOrderId, alipayPaymentId,
            showPayWebView, isPollingAlipay,
        ).execute()
    }
}

/** Keeps the last response as pretty JSON for the debug dialog. */
internal fun captureDebug(gson: Gson, debugJson: MutableState<String?>, data: Any?) {
    // The data goes through a default Gson. If serialization throws, its toString() is stored
    // instead, and null data gives null then.
    debugJson.value = try {
        gson.toJson(data)
    } catch (e: Exception) {
        data?.toString()
    }
}

@Composable
internal fun PaymentHeader() {
    Text(
        text = "请确认订单信息并完成支付",
        modifier = Modifier.padding(top = 12.dp),
        color = TextSecondary,
        fontSize = 13.sp,
    )
}

@Composable
internal fun LazyItemScope.OrderInfoItem(title: String, subTitle: String, price: String, imageUrl: String) {
    // The 80dp grey box stays empty when imageUrl is blank, so the card keeps its layout without a
    // picture.
    Surface(shape = RoundedCornerShape(12.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF2F2F2)),
            ) {
                if (imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column the rest of the row after the image. The title and
            // subtitle are each cut to two lines.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subTitle.isNotBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = subTitle,
                        color = TextSecondary,
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                // The price string already has two decimals. An empty price shows a lone "¥".
                Text(text = "¥$price", color = Orange, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 收货地址：点击进入地址列表（选择模式），选中的地址经 savedStateHandle 回传。 */
@Composable
internal fun LazyItemScope.ShippingAddressItem(
    onNavigate: (String) -> Unit,
    selectedAddress: MutableState<AddressItem?>,
) {
    // Read once per composition. Choosing a new address elsewhere recomposes this item.
    val address = selectedAddress.value
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onNavigate("shipping_address?select=1") },
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                if (address == null) {
                    Text(text = "请选择收货地址", color = TextPrimary, fontSize = 15.sp)
                } else {
                    Text(
                        text = "${address.name}  ${address.phone}",
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Province, city, district and detail are joined with no separator.
                    Text(
                        text = "${address.province}${address.city}${address.district}${address.detail}",
                        color = TextSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            Text(text = ">", color = TextSecondary, fontSize = 16.sp)
        }
    }
}

/** 支付方式：支付宝 / 余额。 */
@Composable
internal fun LazyItemScope.PaymentMethodItem(selectedPayment: MutableState<String>) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            Text(
                text = "支付方式",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // Tapping the row and tapping the radio button set the same key. Only one method can
            // be selected because both compare against the single selectedPayment value.
            listOf("alipay" to "支付宝支付", "balance" to "余额支付").forEach { (method, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedPayment.value = method }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = label, modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 14.sp)
                    RadioButton(
                        selected = selectedPayment.value == method,
                        onClick = { selectedPayment.value = method },
                        colors = RadioButtonDefaults.colors(selectedColor = Orange),
                    )
                }
            }
        }
    }
}

@Composable
internal fun LazyItemScope.PriceSummaryItem(title: String, price: String) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // The title line and the paid total show the same price string.
                Text(text = title, modifier = Modifier.weight(1f), color = TextSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(text = "¥$price", color = TextPrimary, fontSize = 14.sp)
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(text = "实付款", modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(text = "¥$price", color = Orange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Space under the last card, so it can scroll clear of the bottom bar. */
@Composable
internal fun LazyItemScope.PaymentActionItem() {
    // A 24dp gap at the end of the list so the last card is not hidden by the bottom bar.
    Spacer(modifier = Modifier.height(24.dp))
}

@Composable
internal fun PayStatusSurfaceContent(payStatusText: MutableState<String?>) {
    Column(
        modifier = Modifier.padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Orange)
        Spacer(modifier = Modifier.height(12.dp))
        // With no status text set, the generic "支付中..." is shown. The poll sets and clears its own
        // text.
        Text(text = payStatusText.value ?: "支付中...", color = TextPrimary, fontSize = 14.sp)
    }
}

/** 支付宝支付页（应用内 WebView）。关闭后由页面查询支付结果。 */
@Composable
internal fun PayWebViewDialogContent(showPayWebView: MutableState<Boolean>, payUrl: MutableState<String?>) {
    Surface(color = Color.White, modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The back arrow only clears showPayWebView. The screen's effect on that flag then
            // starts the payment status poll.
            CommonNavBar("支付宝支付", { showPayWebView.value = false })
            // A null pay url is passed as an empty string.
            ComposeWebView(url = payUrl.value.orEmpty(), modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
internal fun DebugDialogConfirmButton(showDebugDialog: MutableState<Boolean>) {
    // The only way shown to close the debug dialog is this button, which clears its flag.
    TextButton(onClick = { showDebugDialog.value = false }) { Text("关闭") }
}

@Composable
internal fun DebugDialogTitle() {
    Text("接口返回")
}

@Composable
internal fun DebugDialogText(debugJson: MutableState<String?>) {
    // A fixed 320dp box that scrolls, so a long response does not grow the dialog past the screen.
    Text(
        text = debugJson.value.orEmpty(),
        modifier = Modifier.height(320.dp).verticalScroll(rememberScrollState()),
        fontSize = 12.sp,
    )
}
