/*
 * Renders a wallet screen: a balance header on top, then payment records grouped into collapsible
 * month sections. MyWalletScreen keeps loading, error, section, balance and expansion state in
 * remembered holders. It starts loadWallet once, then picks one of four list states from those
 * holders. buildWalletSections turns records keyed by year-month into sorted sections, using the
 * private helpers for icon style, payment-method label, time text and signed amount.
 * WalletBalanceHeader, WalletMonthHeader and WalletTransactionRow draw the individual pieces from
 * already-formatted values.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.api.mall.PaymentRecord
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.ui.components.CommonNavBar

import java.util.Locale


@Composable
fun MyWalletScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // remember keeps one service instance per composition, so recomposition does not call
    // NetworkManager.create again.
    val api = remember { NetworkManager.create(MallApiService::class.java) }
    val userApi = remember { NetworkManager.create(UserApiService::class.java) }
    val scope = rememberCoroutineScope()

    // These holders are passed by reference to loadWallet and ErrorMessageBox, so anything those
    // calls write is read here on the next recomposition.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val sections = remember { mutableStateOf<List<WalletMonthSection>>(emptyList()) }
    val balance = remember { mutableStateOf(0.0) }
    // A snapshot state map, so changing one entry recomposes whatever reads it.
    val expandedMap = remember { mutableStateMapOf<String, Boolean>() }

    /** 加载钱包数据 */
    fun load() = loadWallet(scope, isLoading, errorMessage, userApi, balance, api, sections, expandedMap)

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    Scaffold(
        topBar = {
            CommonNavBar(
                title = "我的钱包",
                onBack = onBack
            )
        },
        containerColor = Color.White
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.White),
            contentPadding = PaddingValues(bottom = 16.dp)
        ) {
            // BalanceHeaderItem returns a function that is invoked here with the LazyItemScope
            // receiver.
            item { BalanceHeaderItem(balance)(this) }

            // Placeholders and the error box appear only while sections is empty, so a reload
            // keeps existing sections on screen. The else branch is reached only when sections is
            // non-empty: loading without data is caught first, then error, then the empty state.
            if (isLoading.value && sections.value.isEmpty()) {
                item { WalletLoadingPlaceholder() }
            } else if (errorMessage.value != null && sections.value.isEmpty()) {
                item { ErrorMessageBox(scope, userApi, api, errorMessage, isLoading, balance, sections, expandedMap)(this) }
            } else if (!isLoading.value && errorMessage.value == null && sections.value.isEmpty()) {
                item { WalletEmptyPlaceholder() }
            } else {
                val list = sections.value
                // yearMonth is a stable key across reloads, and it is unique because
                // buildWalletSections takes it from map keys.
                items(list.size, key = { list[it].yearMonth }) { MonthSectionItem(list, expandedMap)(this, it) }
            }
        }
    }
}

@Composable
internal fun WalletBalanceHeader(balance: Double?) {
    // Examples: null gives "--", 12.0 gives "12", and 12.5 gives "12.50". The 0.000001 tolerance
    // absorbs floating-point noise. "%.2f" formats with the default locale.
    val balanceText = when {
        balance == null -> "--"
        kotlin.math.abs(balance - balance.toLong()) < 0.000001 -> {
            // 整数显示不带小数点
            "${balance.toLong()}"
        }
        else -> "%.2f".format(balance)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFFDBF17), Color(0xFFFF6D3B))
                )
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "我的余额",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = balanceText,
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
internal fun WalletMonthHeader(
    month: Int,
    amount: Double,
    expanded: Boolean,
    onClick: () -> Unit
) {
    // The whole row is the tap target. It only calls onClick, so expansion state lives with the
    // caller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${month}月",
                color = Color(0xFF111111),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .rotate(if (expanded) 0f else -90f),
                tint = Color(0xFF999999)
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "支出:",
                color = Color(0xFF666666),
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Always uses two decimals, unlike the balance header, so 12.0 shows as "¥12.00".
            Text(
                text = "¥${"%.2f".format(amount)}",
                color = Color(0xFF111111),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
internal fun WalletTransactionRow(
    item: WalletTransactionItem,
    showDivider: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 38dp circle tinted with the item's background, holding an 18dp icon.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(item.iconBackground, shape = CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(item.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) lets the title column take the leftover width, so long titles ellipsize
            // instead of pushing the amount off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    color = Color(0xFF222222),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = item.subtitle,
                    color = Color(0xFF9A9A9A),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = item.amountText,
                color = Color(0xFF111111),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The divider sits inside the same Column, below the row, only when the caller asks for
        // it.
        if (showDivider) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFF0F0F0)
            )
        }
    }
}

// 按月分组
internal fun buildWalletSections(records: Map<String, List<PaymentRecord>>): List<WalletMonthSection> {
    val result = mutableListOf<WalletMonthSection>()
    records.forEach { (key, list) ->
        val month = key.substringAfter("-", "").toIntOrNull() ?: return@forEach
        val items = list.mapIndexed { index, record ->
            val style = recordIconStyle(record.business_type, index)
            // Fallback order: product_names, then the first item's product_name, then "支付". Blank
            // strings fall through the same way null does.
            val title = record.product_names?.takeIf { it.isNotBlank() }
                ?: record.items?.firstOrNull()?.product_name?.takeIf { it.isNotBlank() }
                ?: "支付"
            // trim drops the leading space when the time is empty, so a record with no time and
            // method "balance" gets "余额".
            val subtitle = buildString {
                append(formatPaymentTime(record.created_at))
                val method = paymentMethodLabel(record.payment_method)
                if (method.isNotBlank()) {
                    append(" ")
                    append(method)
                }
            }.trim()
            WalletTransactionItem(
                iconRes = style.iconRes,
                iconBackground = style.background,
                title = title,
                subtitle = subtitle,
                amountText = formatAmountText(record)
            )
        }
        // 只统计未退款的金额
        val total = list.sumOf { if (it.refunded_at == null && it.status != "refunded") (it.amount ?: 0.0) else 0.0 }
        result.add(
            WalletMonthSection(
                yearMonth = key,
                month = month,
                expense = total,
                items = items
            )
        )
    }
    // 按时间倒序
    return result.sortedByDescending { it.yearMonth }
}

private fun recordIconStyle(type: String?, index: Int): WalletIconStyle {
    // Locale.ROOT makes "COURSE" and "course" match whatever the device locale is.
    val normalized = type?.lowercase(Locale.ROOT)
    val baseBackground = when (normalized) {
        "course" -> Color(0xFFFFF2CF)
        "activity" -> Color(0xFFFFE6EE)
        "goods" -> Color(0xFFFFEAD6)
        else -> Color(0xFFEFF3FF)
    }
    // Unknown types share the "goods" icon but get their own background.
    val iconRes = when (normalized) {
        "course" -> R.drawable.wdkc
        "activity" -> R.drawable.my_tools4
        "goods" -> R.drawable.my_tools6
        else -> R.drawable.my_tools6
    }
    // Odd rows get 95% alpha, so adjacent icons of the same type differ slightly.
    val background = if (index % 2 == 0) baseBackground else baseBackground.copy(alpha = 0.95f)
    return WalletIconStyle(
        iconRes = iconRes,
        background = background
    )
}

private fun paymentMethodLabel(method: String?): String {
    val normalized = method?.lowercase(Locale.ROOT)
    // Unknown or null methods give "", which buildWalletSections treats as "omit the method".
    return when (normalized) {
        "wechat" -> "微信支付"
        "alipay" -> "支付宝"
        "balance" -> "余额"
        else -> ""
    }
}

private fun formatPaymentTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    // Drops fractional seconds and anything after them, such as a trailing zone marker, before the
    // shape check.
    val cleanIso = iso.substringBefore(".")
    // Requires the form YYYY-MM-DDTHH:mm:ss: dashes at indices 4 and 7 and at least 19 characters.
    if (cleanIso.length >= 19 && cleanIso[4] == '-' && cleanIso[7] == '-' && cleanIso.contains('T')) {
        // Characters 5–9 give "MM-DD" and 11–18 give "HH:mm:ss", so the result is "MM-DD HH:mm:ss"
        // with no timezone conversion.
        val month = cleanIso.substring(5, 10)
        val time = cleanIso.substring(11, 19)
        return "$month $time"
    }
    // Anything that fails the check is returned as received, not the trimmed cleanIso.
    return iso
}

private fun formatAmountText(record: PaymentRecord): String {
    val amount = record.amount ?: 0.0
    // 使用 - 符号表示支出，退款为 +
    val sign = if (record.refunded_at != null || record.status == "refunded") "+" else "-"
    return "$sign%.2f".format(amount)
}

/**
 * Renders the full screen with the default no-op onBack.
 */
@Preview(showBackground = true)
@Composable
fun MyWalletScreenPreview() {
    MyWalletScreen()
}
