package com.talsatec.silverhair.ui.feature.mall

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes
import com.fenvovel.mryq.utils.CustomToast

private val OrderOrange = Color(0xFFFD6D03)

/** 订单 Tab：标题与接口 status 筛选值（null = 全部）。 */
private val OrderTabs = listOf(
    "全部" to null,
    "待付款" to "pending_payment",
    "待发货" to "paid",
    "待收货" to "shipped",
    "退款/售后" to "refunding",
)

/**
 * 我的订单：五个状态 Tab，分页列表，待付款可取消/去支付，已支付可申请退款。
 * initialTab picks the first tab (0 to 4); a tap on an order opens its detail by id.
 */
@Composable
fun MyOrdersScreen(
    onBack: () -> Unit = {},
    onNavigateToDetail: (String) -> Unit = {},
    onNavigateToProduct: (String) -> Unit = {},
    initialTab: Int = 0,
    viewModel: MyOrdersViewModel = viewModel()
) {
    val context = LocalContext.current
    var selectedTab by remember { mutableIntStateOf(initialTab.coerceIn(0, OrderTabs.lastIndex)) }
    // 待确认的操作：取消订单或申请退款
    var pendingCancel by remember { mutableStateOf<OrderListItem?>(null) }
    var pendingRefund by remember { mutableStateOf<OrderListItem?>(null) }

    LaunchedEffect(selectedTab) {
        val status = OrderTabs[selectedTab].second
        // setStatus only refetches when the filter changes, so the first load of "全部" refreshes here.
        if (viewModel.currentStatus == status) viewModel.refresh() else viewModel.setStatus(status)
    }

    val orders = viewModel.orders.map { item ->
        item.toOrder(
            onCancel = { pendingCancel = item },
            onPay = { onNavigateToProduct(InterestRoutes.pendingPayment(item.order_id, "order")) },
            onRefund = { pendingRefund = item },
            onBuyAgain = { productId -> onNavigateToProduct(ProfileRoutes.productDetail(productId)) },
        )
    }
    val handleOrderDetail: (String, String) -> Unit = { orderId, _ -> onNavigateToDetail(orderId) }

    Scaffold(
        topBar = {
            Column(modifier = Modifier.background(Color.White)) {
                CommonNavBar("我的订单", onBack)
                TabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = Color.White,
                    contentColor = OrderOrange,
                ) {
                    OrderTabs.forEachIndexed { index, (label, _) ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            text = {
                                Text(
                                    text = label,
                                    fontSize = 14.sp,
                                    color = if (selectedTab == index) OrderOrange else Color(0xFF666666),
                                )
                            },
                        )
                    }
                }
            }
        },
        containerColor = Color(0xFFF7F8FA),
    ) { padding ->
        when {
            viewModel.isRefreshing && orders.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = OrderOrange)
                }
            }
            orders.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    Text(text = viewModel.error ?: "暂无订单", color = Color(0xFF999999), fontSize = 14.sp)
                }
            }
            else -> {
                RefreshableLazyColumn(
                    isRefreshing = viewModel.isRefreshing,
                    onRefresh = { viewModel.refresh() },
                    onLoadMore = { viewModel.loadMore() },
                    isLoadingMore = viewModel.isLoadingMore,
                    hasMore = viewModel.hasMore,
                    isEmpty = orders.isEmpty(),
                    modifier = Modifier.padding(padding).padding(horizontal = 12.dp),
                    contentPadding = PaddingValues(top = 12.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(count = orders.size, key = { orders[it].order_id }) { index ->
                        MyOrderItemContent(orders, handleOrderDetail)(this, index)
                    }
                }
            }
        }
    }

    pendingCancel?.let { order ->
        ConfirmDialog(
            title = "取消订单",
            message = "确定取消该订单吗？",
            onDismiss = { pendingCancel = null },
            onConfirm = {
                pendingCancel = null
                viewModel.cancelOrder(order.order_id, "不想要了") { success, message ->
                    if (success) {
                        CustomToast.success(context, message)
                        viewModel.refresh()
                    } else {
                        CustomToast.failure(context, message)
                    }
                }
            },
        )
    }

    pendingRefund?.let { order ->
        ConfirmDialog(
            title = "申请退款",
            message = "确定申请退款 ¥${"%.2f".format(order.pay_amount)} 吗？",
            onDismiss = { pendingRefund = null },
            onConfirm = {
                pendingRefund = null
                viewModel.applyRefund(order.order_id, "申请退款", order.pay_amount) { success, message ->
                    if (success) {
                        CustomToast.success(context, message)
                        viewModel.refresh()
                    } else {
                        CustomToast.failure(context, message)
                    }
                }
            },
        )
    }
}

/** 订单状态文案与颜色 */
internal fun orderStatusLabel(status: String): Pair<String, Color> = when (status.lowercase()) {
    "pending_payment", "pending" -> "待付款" to OrderOrange
    "paid", "pending_shipment" -> "待发货" to OrderOrange
    "shipped" -> "待收货" to OrderOrange
    "completed" -> "已完成" to Color(0xFF999999)
    "cancelled" -> "已取消" to Color(0xFF999999)
    "refunding" -> "退款中" to Color(0xFFFF5A4F)
    "refunded" -> "已退款" to Color(0xFF999999)
    else -> status to Color(0xFF999999)
}

/** Maps one list row to the card model, with the buttons its status allows. */
private fun OrderListItem.toOrder(
    onCancel: () -> Unit,
    onPay: () -> Unit,
    onRefund: () -> Unit,
    onBuyAgain: (String) -> Unit,
): Order {
    val first = items?.firstOrNull()
    val (label, color) = orderStatusLabel(status)
    val buttons = when (status.lowercase()) {
        "pending_payment", "pending" -> listOf(
            OrderButton("取消订单", onClick = onCancel),
            OrderButton("去支付", isPrimary = true, onClick = onPay),
        )
        "paid", "pending_shipment", "shipped", "completed" -> listOfNotNull(
            OrderButton("申请退款", onClick = onRefund),
            first?.product_id?.takeIf { it.isNotBlank() && (business_type.isNullOrBlank() || business_type == "product") }
                ?.let { productId -> OrderButton("再次购买", isPrimary = true, onClick = { onBuyAgain(productId) }) },
        )
        else -> emptyList()
    }
    return Order(
        order_id = order_id,
        order_no = order_no,
        status = label,
        statusColor = color,
        productName = first?.name.orEmpty(),
        productSubtitle = first?.spec_value.orEmpty(),
        price = "%.2f".format(first?.price ?: pay_amount),
        totalPrice = "%.2f".format(pay_amount),
        quantity = items?.sumOf { it.quantity } ?: 1,
        imageUrl = first?.cover.orEmpty(),
        buttons = buttons,
    )
}

/** 订单卡片：订单号 + 状态、商品、合计、操作按钮。 */
@Composable
internal fun OrderItem(order: Order, onClick: (String) -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        modifier = Modifier.fillMaxWidth().clickable { onClick(order.order_id) },
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "订单号：${order.order_no}",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF666666),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(text = order.status, color = order.statusColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF2F2F2)),
                ) {
                    if (order.imageUrl.isNotBlank()) {
                        AsyncImage(
                            model = order.imageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = order.productName,
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (order.productSubtitle.isNotBlank()) {
                        Text(text = order.productSubtitle, color = Color(0xFF999999), fontSize = 12.sp)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(text = "¥${order.price}", color = Color(0xFF333333), fontSize = 14.sp)
                    Text(text = "x${order.quantity}", color = Color(0xFF999999), fontSize = 12.sp)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "合计：¥${order.totalPrice}",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF333333),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.End,
            )
            if (order.buttons.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    order.buttons.forEach { button ->
                        Spacer(modifier = Modifier.width(8.dp))
                        OrderActionButton(button)
                    }
                }
            }
        }
    }
}

@Composable
private fun OrderActionButton(button: OrderButton) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .clip(shape)
            .then(
                if (button.isPrimary) Modifier.background(OrderOrange, shape)
                else Modifier.border(1.dp, Color(0xFFCCCCCC), shape)
            )
            .clickable(enabled = button.onClick != null) { button.onClick?.invoke() }
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Text(
            text = button.text,
            color = if (button.isPrimary) Color.White else Color(0xFF333333),
            fontSize = 13.sp,
        )
    }
}
