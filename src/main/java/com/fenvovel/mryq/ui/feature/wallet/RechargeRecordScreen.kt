/*
 * Renders a full-screen white wallet page: a shared navigation bar titled for recharge records,
 * then a lazily scrolled list of transactions. The records are a fixed list built inside the
 * composable, and each is drawn by TransactionItem.
 */
package com.fenvovel.mryq.ui.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview

import com.fenvovel.mryq.ui.components.CommonNavBar

@Composable
fun RechargeRecordScreen(onBack: () -> Unit = {}) {
    // Fixed entries: nothing is loaded here, so the screen always shows these two records.
    val recordList = listOf(
        TransactionRecord(
            type = TransactionType.WECHAT,
            title = "微信充值",
            time = "2026年3月5日 11:30",
            amount = "+100.00"
        ),
        TransactionRecord(
            type = TransactionType.ALIPAY,
            title = "支付宝充值",
            time = "2026年3月5日 11:30",
            amount = "+100.00"
        )
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // 使用通用导航栏
        CommonNavBar(
            title = "充值记录",
            onBackClick = onBack
        )

        // 列表
        LazyColumn {
            // No key is given, so rows are keyed by their position in recordList.
            items(recordList) { item ->
                TransactionItem(item)
            }
        }
    }
}

@Preview
@Composable
fun PreviewRechargeRecordScreen() {
    // Relies on the default no-op onBack, so back taps do nothing in the preview.
    RechargeRecordScreen()
}
