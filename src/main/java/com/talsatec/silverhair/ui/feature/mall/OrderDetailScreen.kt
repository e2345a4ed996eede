/*
 * Shows one order. A LaunchedEffect asks OrderDetailViewModel to load the order and its
 * recommended products, and the screen then reads the view model's order, recommendedProducts,
 * isLoading and error to choose what to draw. The raw OrderListItem is mapped by toOrderDetail
 * into display models, which item builders lay out in a LazyColumn. Until an order exists, the
 * screen shows a spinner, or an error with a retry button. The order's lowercased status decides
 * the bottom-bar actions. Cancel and refund each go through a ConfirmDialog before calling the
 * view model, and the callback's result is shown as a toast.
 */
package com.talsatec.silverhair.ui.feature.mall

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.fenvovel.mryq.model.OrderListItem
import com.fenvovel.mryq.model.ProductItem
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * Shared palette for this file: orange for the spinner, primary buttons, price accents and the
 * reorder outline; dark and grey for primary and secondary text.
 */
private val DetailOrange = Color(0xFFFD6D03)
private val DetailTextPrimary = Color(0xFF333333)
private val DetailTextSecondary = Color(0xFF999999)

/**
 * 订单详情：状态、收货地址、商品、金额、订单信息与推荐商品。
 * status is the label handed over by the list route; the loaded order's own status decides which
 * actions (cancel, pay, refund) are offered.
 */
@Composable
fun OrderDetailScreen(
    orderId: String,
    status: String,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    viewModel: OrderDetailViewModel = viewModel()
) {
    // Captured once so the toast callbacks and the products item can use it outside composable
    // scope.
    val context = LocalContext.current
    // Dialog flags live in remember, so they reset when the composable leaves the composition, and
    // they are not saved across configuration changes.
    var confirmCancel by remember { mutableStateOf(false) }
    var confirmRefund by remember { mutableStateOf(false) }

    // Keyed on orderId, so both loads run again only when the id changes. A blank id starts no
    // request at all.
    LaunchedEffect(orderId) {
        if (orderId.isNotBlank()) {
            viewModel.getOrderDetail(orderId)
            viewModel.fetchRecommendedProducts()
        }
    }

    // The display model is rebuilt whenever the raw order, the recommendation list or the route
    // label changes. Recommendations that arrive after the order therefore still show up without
    // reloading the order.
    val orderData = viewModel.order
    val order = remember(orderData, viewModel.recommendedProducts, status) {
        orderData?.toOrderDetail(status, viewModel.recommendedProducts)
    }
    // Lowercased so the bottom bar's string matching ignores case, e.g. "PAID" becomes "paid".
    // With no order this is "", which yields no buttons.
    val orderStatus = orderData?.status?.lowercase().orEmpty()

    Scaffold(
        topBar = { CommonNavBar("订单详情", onBack) },
        bottomBar = {
            if (orderData != null) {
                // Only mounted once raw order data exists, so the pay callback can read
                // orderData.order_id without a null check.
                OrderDetailBottomBar(
                    status = orderStatus,
                    onCancel = { confirmCancel = true },
                    onPay = { onNavigate(InterestRoutes.pendingPayment(orderData.order_id, "order")) },
                    onRefund = { confirmRefund = true },
                )
            }
        },
        containerColor = Color(0xFFF7F8FA),
    ) { padding ->
        when {
            // The spinner is shown only while nothing is loaded yet. A reload while an order is
            // already on screen keeps the existing content visible.
            viewModel.isLoading && orderData == null -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = DetailOrange)
                }
            }
            // order is null exactly when orderData is null, but testing both lets the else branch
            // use each one as non-null.
            order == null || orderData == null -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Shows the view model's error text if there is one; otherwise a generic
                    // not-found message.
                    Text(text = viewModel.error ?: "订单不存在", color = DetailTextSecondary, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Retry reloads only the order. Recommendations are fetched only from the
                    // LaunchedEffect.
                    Button(
                        onClick = { viewModel.getOrderDetail(orderId) },
                        colors = ButtonDefaults.buttonColors(containerColor = DetailOrange),
                    ) { Text("重试") }
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(bottom = 16.dp),
                ) {
                    // Each builder is called with the order and its result is invoked with this
                    // LazyItemScope, so the sections render as separate lazy items.
                    item { OrderDetailStatusItem(order)(this) }
                    // The address card is omitted when there is no receiver. toOrderDetail fills
                    // the address with empty strings in that case.
                    if (orderData.receiver != null) {
                        item { OrderDetailAddressItem(order)(this) }
                    }
                    // Besides the display model, this item gets the context and the raw order, for
                    // example for the business type used when reordering.
                    item { OrderDetailProductsItem(order, context, orderData, onNavigate)(this) }
                    item { OrderDetailPriceItem(order)(this) }
                    item { OrderDetailInfoItem(order)(this) }
                    // The recommendation strip is left out entirely while the list is empty,
                    // including before the fetch completes.
                    if (order.recommendedProducts.isNotEmpty()) {
                        item { OrderDetailRecommendedItem(order, onNavigate)(this) }
                    }
                }
            }
        }
    }

    // Dialogs sit outside the Scaffold so they overlay the whole screen. The flag is cleared
    // before the request, so the dialog closes at once and the outcome arrives only as a toast.
    // Cancellation always sends the same fixed reason text.
    if (confirmCancel && orderData != null) {
        ConfirmDialog(
            title = "取消订单",
            message = "确定取消该订单吗？",
            onDismiss = { confirmCancel = false },
            onConfirm = {
                confirmCancel = false
                viewModel.cancelOrder(orderData.order_id, "不想要了") { success, message ->
                    if (success) CustomToast.success(context, message) else CustomToast.failure(context, message)
                }
            },
        )
    }
    // The confirmation text and the refund request both use the full pay_amount. For example, 12.5
    // is shown as "¥12.50".
    if (confirmRefund && orderData != null) {
        ConfirmDialog(
            title = "申请退款",
            message = "确定申请退款 ¥${"%.2f".format(orderData.pay_amount)} 吗？",
            onDismiss = { confirmRefund = false },
            onConfirm = {
                confirmRefund = false
                viewModel.applyRefund(orderData.order_id, "申请退款", orderData.pay_amount) { success, message ->
                    if (success) CustomToast.success(context, message) else CustomToast.failure(context, message)
                }
            },
        )
    }
}

/** Builds the display model; the heading uses the order's own status label when it is known. */
private fun OrderListItem.toOrderDetail(routeStatus: String, recommended: List<ProductItem>): OrderDetail {
    // orderStatusLabel supplies the heading text and its colour. The colour is used even when the
    // status is blank; only the text then falls back to the route's label.
    val (label, color) = orderStatusLabel(status)
    // Address parts are joined with no separators. Shipping is always "0.00", and product total
    // and actual payment come from total_amount and pay_amount formatted to two decimals.
    return OrderDetail(
        id = order_id,
        status = if (status.isBlank()) routeStatus else label,
        statusColor = color,
        address = OrderAddress(
            location = receiver?.let { "${it.province}${it.city}${it.district}${it.detail}" }.orEmpty(),
            contact = receiver?.name.orEmpty(),
            phone = receiver?.phone.orEmpty(),
        ),
        products = items.orEmpty().map {
            // Each item's price is formatted to two decimals, e.g. 8.0 becomes "8.00". spec_value
            // becomes the subtitle, which the product card hides when blank.
            OrderProduct(
                productId = it.product_id,
                name = it.name,
                subtitle = it.spec_value,
                price = "%.2f".format(it.price),
                quantity = it.quantity,
                imageUrl = it.cover,
            )
        },
        priceDetail = OrderPriceDetail(
            productTotal = "%.2f".format(total_amount),
            shipping = "0.00",
            actualPayment = "%.2f".format(pay_amount),
        ),
        orderInfo = OrderInfo(
            orderNumber = order_no,
            shippingTime = shipped_at.orEmpty(),
            paymentTime = paid_at.orEmpty(),
            createTime = created_at,
            paymentMethod = when (payment_method) {
                "alipay" -> "支付宝"
                "balance" -> "余额"
                "wechat" -> "微信"
                else -> payment_method.orEmpty()
            },
        ),
        recommendedProducts = recommended.map {
            // Fallback chains: the price uses price, then originalPrice, then 0.0, so price null
            // with originalPrice 59.9 gives "59.90". Sales use salesCount, then sales, then 0,
            // giving "已售 0". The image uses coverUrl, then cover, then "".
            RecommendedProduct(
                id = it.id,
                name = it.name,
                price = "%.2f".format(it.price ?: it.originalPrice ?: 0.0),
                sales = "已售 " + (it.salesCount ?: it.sales ?: 0),
                description = it.description ?: "",
                imageUrl = it.coverUrl ?: it.cover ?: "",
            )
        },
    )
}

/**
 * Status mapping: "pending_payment" or "pending" offers cancel plus a primary pay button. "paid",
 * "pending_shipment", "shipped" and "completed" offer refund only. Any other status yields no
 * buttons.
 */
@Composable
private fun OrderDetailBottomBar(status: String, onCancel: () -> Unit, onPay: () -> Unit, onRefund: () -> Unit) {
    val buttons = when (status) {
        "pending_payment", "pending" -> listOf(OrderButton("取消订单", onClick = onCancel), OrderButton("去支付", true, onPay))
        "paid", "pending_shipment", "shipped", "completed" -> listOf(OrderButton("申请退款", onClick = onRefund))
        else -> emptyList()
    }
    // Returning early draws nothing, so statuses without actions leave no empty white bar above
    // the navigation area.
    if (buttons.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(16.dp, 10.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // A 10dp spacer precedes every button, the first one included. With Arrangement.End the
        // group packs to the right edge with even gaps.
        buttons.forEach { button ->
            Spacer(modifier = Modifier.width(10.dp))
            val shape = RoundedCornerShape(18.dp)
            // Clipping comes first so the background, border and click ripple all follow the 18dp
            // rounded shape. Primary buttons are filled orange; the others get a grey outline.
            Box(
                modifier = Modifier
                    .clip(shape)
                    .then(
                        if (button.isPrimary) Modifier.background(DetailOrange, shape)
                        else Modifier.border(1.dp, Color(0xFFCCCCCC), shape)
                    )
                    .clickable { button.onClick?.invoke() }
                    .padding(horizontal = 18.dp, vertical = 8.dp),
            ) {
                Text(button.text, color = if (button.isPrimary) Color.White else DetailTextPrimary, fontSize = 14.sp)
            }
        }
    }
}

/**
 * White rounded card: the outer padding sets the gap between cards, and the inner 16dp padding
 * surrounds the content column.
 */
@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) { content() }
    }
}

/**
 * The label takes weight 1f, which pushes the value to the right edge of the row.
 */
@Composable
private fun DetailRow(label: String, value: String, valueColor: Color = DetailTextPrimary) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(text = label, modifier = Modifier.weight(1f), color = DetailTextSecondary, fontSize = 14.sp)
        Text(text = value, color = valueColor, fontSize = 14.sp)
    }
}

/** 收货地址 */
@Composable
internal fun AddressSection(address: OrderAddress) {
    // Contact and phone share one bold line, separated by two spaces, with the full location
    // underneath.
    DetailCard {
        Text(
            text = "${address.contact}  ${address.phone}",
            color = DetailTextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = address.location, color = DetailTextSecondary, fontSize = 13.sp)
    }
}

/** 商品列表，每件可“再次购买”。 */
@Composable
internal fun ProductSection(products: List<OrderProduct>, onReorder: (String) -> Unit) {
    DetailCard {
        // The spacer is added only before the second and later products, so the card has no
        // leading gap.
        products.forEachIndexed { index, product ->
            if (index > 0) Spacer(modifier = Modifier.height(12.dp))
            Row {
                Box(
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF2F2F2)),
                ) {
                    // When imageUrl is blank, only the grey placeholder box remains.
                    if (product.imageUrl.isNotBlank()) {
                        AsyncImage(
                            model = product.imageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // The weighted text column takes the width left over, so the reorder label stays
                // at the right even for long names, which are cut off after two lines.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = product.name, color = DetailTextPrimary, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (product.subtitle.isNotBlank()) {
                        Text(text = product.subtitle, color = DetailTextSecondary, fontSize = 12.sp)
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "¥${product.price}  x${product.quantity}", color = DetailTextPrimary, fontSize = 13.sp)
                }
                // Aligned to the bottom of the row. A tap hands this product's productId to
                // onReorder, which may be blank.
                Text(
                    text = "再次购买",
                    modifier = Modifier
                        .align(Alignment.Bottom)
                        .border(1.dp, DetailOrange, RoundedCornerShape(14.dp))
                        .clickable { onReorder(product.productId) }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = DetailOrange,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** 金额明细 */
@Composable
internal fun PriceSection(priceDetail: OrderPriceDetail) {
    // Only the actual-payment row is highlighted in orange.
    DetailCard {
        DetailRow("商品总价", "¥${priceDetail.productTotal}")
        DetailRow("运费", "¥${priceDetail.shipping}")
        DetailRow("实付款", "¥${priceDetail.actualPayment}", DetailOrange)
    }
}

/** 订单信息；空的时间不显示。 */
@Composable
internal fun OrderInfoSection(orderInfo: OrderInfo) {
    // Order number and creation time are always listed. The payment method, like the times, is
    // hidden when blank, which covers a null or empty method from toOrderDetail.
    DetailCard {
        DetailRow("订单编号", orderInfo.orderNumber)
        DetailRow("创建时间", orderInfo.createTime)
        if (orderInfo.paymentTime.isNotBlank()) DetailRow("付款时间", orderInfo.paymentTime)
        if (orderInfo.shippingTime.isNotBlank()) DetailRow("发货时间", orderInfo.shippingTime)
        if (orderInfo.paymentMethod.isNotBlank()) DetailRow("支付方式", orderInfo.paymentMethod)
    }
}

/** 推荐商品：横向列表，点击进入商品详情。 */
@Composable
internal fun RecommendedProductsSection(products: List<RecommendedProduct>, onNavigate: (String) -> Unit) {
    // Section title above a horizontal strip of fixed 140dp cards.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(
            text = "为你推荐",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = DetailTextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items are keyed by id. Compose lazy lists require keys to be unique, so a repeated
            // id in products fails at runtime.
            items(products, key = { it.id }) { product ->
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White,
                    modifier = Modifier.width(140.dp).clickable { onNavigate(ProfileRoutes.productDetail(product.id)) },
                ) {
                    Column {
                        Box(modifier = Modifier.fillMaxWidth().height(120.dp).background(Color(0xFFF2F2F2))) {
                            if (product.imageUrl.isNotBlank()) {
                                AsyncImage(
                                    model = product.imageUrl,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text(text = product.name, color = DetailTextPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(text = "¥${product.price}", color = DetailOrange, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(text = product.sales, color = DetailTextSecondary, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 再次购买：按订单业务类型打开商品、课程或活动详情。 */
internal fun navigateToReorder(
    context: Context,
    productId: String,
    businessType: String?,
    onNavigate: (String) -> Unit,
) {
    // A blank id shows a warning toast and does not navigate.
    if (productId.isBlank()) {
        CustomToast.warning(context, "商品信息缺失")
        return
    }
    // A null or unrecognised businessType falls back to the product detail route.
    when (businessType) {
        "course" -> onNavigate(InterestRoutes.courseDetail(productId))
        "activity" -> onNavigate(InterestRoutes.activityDetail(productId))
        else -> onNavigate(ProfileRoutes.productDetail(productId))
    }
}
