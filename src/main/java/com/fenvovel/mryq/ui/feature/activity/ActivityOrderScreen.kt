/*
 * Shows the order summary for a paid activity: the screen reads activity, payment, loading and
 * error values from ActivityOrderViewModel and asks it to load whenever the navigation arguments
 * change. Rendering falls into one of four states: a full-screen retry for timeouts, a spinner, an
 * error message, or the order card. Each card value comes from the loaded activity and payment
 * record first, then from the screen's own arguments, then from a fixed placeholder. Three private
 * row composables lay out label and value pairs. Two formatting helpers turn raw amounts and
 * payment codes into display text.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fenvovel.mryq.R
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.DateUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Colours shared by the screen and its row helpers so the palette stays consistent.
 */
private val PageBackground = Color(0xFFF7F8FA)
private val TextPrimary = Color(0xFF1A1A1A)
private val TextSecondary = Color(0xFF666666)
private val TextMuted = Color(0xFF999999)
private val Orange = Color(0xFFFD6D03)

@Composable
fun ActivityOrderScreen(
    activityId: String = "",
    paymentId: String = "",
    orderId: String = "",
    payMethod: String = "",
    onBack: () -> Unit = {},
) {
    // The view model is scoped to the current ViewModelStoreOwner, so the loaded state outlives
    // recomposition; the four values below are re-read from it on every recomposition.
    val vm: ActivityOrderViewModel = viewModel()
    val activity = vm.activity
    val paymentInfo = vm.paymentInfo
    val isLoading = vm.isLoading
    val error = vm.error

    // The effect restarts whenever any of the four arguments changes. A blank activityId skips
    // loading entirely, so with default arguments the screen shows whatever initial state the view
    // model holds.
    LaunchedEffect(activityId, paymentId, orderId, payMethod) {
        if (activityId.isNotBlank()) {
            vm.load(activityId, paymentId, orderId, payMethod)
        }
    }

    Scaffold(
        containerColor = PageBackground,
        topBar = { CommonNavBar(title = "活动订单", onBack = onBack) },
    ) { padding ->
        if (!isLoading && activity == null && isTimeoutError(error)) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                // Retry calls load directly with the same arguments, without the blank-activityId
                // check used by the effect.
                NetworkErrorState(onRetry = { vm.load(activityId, paymentId, orderId, payMethod) })
            }
            // Leaving the Scaffold content lambda here keeps the scrolling column from also being
            // drawn under the retry state.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Branch order matters: isLoading is tested first, so the spinner wins even if an
            // older activity is still held.
            when {
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(200.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = Orange)
                    }
                }

                activity == null -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(200.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null error shows the fixed failure text instead.
                        Text(
                            text = error ?: "加载失败",
                            color = Color.Red,
                            fontSize = 14.sp,
                        )
                    }
                }

                else -> {
                    // Prefers the nested location object's name, then the flat location_name
                    // field, then a fixed placeholder.
                    val locationName = activity.location?.name ?: activity.location_name ?: "未提供地点"
                    // A max_participants of zero or less shows the undetermined label; for
                    // example, 30 produces the text limited to 30 people.
                    val numLabel = if (activity.max_participants > 0) "限${activity.max_participants}人" else "人数待定"
                    val originalFee = formatOrderAmount(activity.fee)
                    // The paid amount comes from the payment record when present, else the listed
                    // fee. Without paymentInfo, both price rows therefore show the same figure.
                    val actualFee = formatOrderAmount(paymentInfo?.amount ?: activity.fee)
                    // Takes the first non-blank of payment orderNo, the orderId argument and the
                    // paymentId argument, else a dash.
                    val orderNumber = paymentInfo?.orderNo?.takeIf { it.isNotBlank() }
                        ?: orderId.takeIf { it.isNotBlank() }
                        ?: paymentId.takeIf { it.isNotBlank() }
                        ?: "—"
                    // The payment record's method overrides the payMethod argument; the
                    // transaction id only matters when no method string is usable.
                    val paymentMethod = mapOrderPaymentMethod(
                        rawMethod = paymentInfo?.paymentMethod ?: payMethod,
                        transactionId = paymentInfo?.transactionId,
                    )
                    // A missing or blank paidAt falls back to the device's current time. Because
                    // this runs during composition, that fallback is recomputed on each
                    // recomposition.
                    val paidAt = paymentInfo?.paidAt?.takeIf { it.isNotBlank() }
                        ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = activity.title,
                                color = TextPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 26.sp,
                            )
                            Spacer(modifier = Modifier.height(16.dp))

                            ActivityOrderMetaRow(
                                icon = R.drawable.hdsj_1,
                                label = "活动时间",
                                value = formatActivityDetailTimeRange(activity.start_time, activity.end_time),
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            ActivityOrderMetaRow(
                                icon = R.drawable.hd_dd,
                                label = "活动地点",
                                value = locationName,
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            ActivityOrderMetaRow(
                                icon = R.drawable.hdrs,
                                label = "活动人数",
                                value = numLabel,
                            )

                            Spacer(modifier = Modifier.height(16.dp))
                            HorizontalDivider(thickness = 1.dp, color = Color(0xFFF0F0F0))
                            Spacer(modifier = Modifier.height(16.dp))

                            ActivityOrderPriceRow(
                                label = "活动价格",
                                value = "¥ ${originalFee}元",
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            ActivityOrderPriceRow(
                                label = "实付款",
                                value = "¥ ${actualFee}元",
                                bold = true,
                            )

                            Spacer(modifier = Modifier.height(16.dp))
                            HorizontalDivider(thickness = 1.dp, color = Color(0xFFF0F0F0))
                            Spacer(modifier = Modifier.height(16.dp))

                            ActivityOrderDetailRow(label = "订单编号", value = orderNumber)
                            Spacer(modifier = Modifier.height(10.dp))
                            ActivityOrderDetailRow(label = "支付方式", value = paymentMethod)
                            Spacer(modifier = Modifier.height(10.dp))
                            // The reformatted time is shown only when DateUtils returns non-blank
                            // text; otherwise the raw paidAt string is displayed unchanged.
                            ActivityOrderDetailRow(
                                label = "支付时间",
                                value = DateUtils.formatIsoDateCustom(paidAt, "yyyy-MM-dd HH:mm:ss").ifBlank { paidAt },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Icon row for activity facts. icon is a drawable resource id, and the 72dp label width lines up
 * values across rows. The weighted value takes the remaining width and wraps there.
 */
@Composable
private fun ActivityOrderMetaRow(
    icon: Int,
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = label,
            color = TextPrimary,
            fontSize = 14.sp,
            modifier = Modifier.width(72.dp),
        )
        Text(
            text = value,
            color = TextSecondary,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Price row with label and amount pushed to opposite edges. bold switches the amount to 16sp bold,
 * which is used for the paid amount.
 */
@Composable
private fun ActivityOrderPriceRow(
    label: String,
    value: String,
    bold: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = TextSecondary, fontSize = 14.sp)
        Text(
            text = value,
            color = TextPrimary,
            fontSize = if (bold) 16.sp else 14.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Row with a muted label and a value pushed to the right edge. Top alignment keeps the label level
 * with the first line when a long value wraps. The 16dp start padding keeps a gap between label
 * and value.
 */
@Composable
private fun ActivityOrderDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(text = label, color = TextMuted, fontSize = 14.sp)
        Text(
            text = value,
            color = TextPrimary,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.padding(start = 16.dp),
        )
    }
}

/**
 * A null amount becomes 0.0 and is printed with two decimals. For example, 12.5 gives "12.50" and
 * null gives "0.00".
 */
private fun formatOrderAmount(amount: Double?): String = String.format(Locale.CHINA, "%.2f", amount ?: 0.0)

/**
 * A non-blank rawMethod wins. Otherwise a transaction id starting with "BAL_" is treated as
 * balance. With neither, normalized stays null and maps to the WeChat label. Unrecognised codes
 * pass through verbatim. For example, rawMethod "" with transactionId "BAL_9" yields the balance
 * label, and rawMethod "card" yields "card".
 */
private fun mapOrderPaymentMethod(rawMethod: String?, transactionId: String?): String {
    val normalized = rawMethod?.takeIf { it.isNotBlank() }
        ?: if (transactionId?.startsWith("BAL_") == true) "balance" else null
    return when (normalized) {
        "alipay" -> "支付宝支付"
        "wechat", "wxpay", null -> "微信支付"
        "balance" -> "余额支付"
        else -> normalized
    }
}

/**
 * The preview uses default arguments, so the blank activityId prevents any load from being
 * triggered.
 */
@Preview(showBackground = true)
@Composable
fun ActivityOrderScreenPreview() {
    SilverHairTheme {
        ActivityOrderScreen()
    }
}
