/*
 * Shows a withdrawal record screen: a top navigation bar whose back action calls the caller's
 * onBack, above a scrolling list that renders each fixed TransactionRecord through
 * TransactionItem. The list is built inside the composable without remember, so it is recreated on
 * every recomposition.
 */
package com.fenvovel.mryq.ui.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview

import com.fenvovel.mryq.ui.components.CommonNavBar

@Composable
fun WithdrawRecordScreen(onBack: () -> Unit = {}) {
    // 模拟数据
    val list = listOf(
        TransactionRecord(
            type = TransactionType.WECHAT,
            title = "提现到微信",
            time = "2026年3月5日 11:30",
            amount = "-100.00"
        ),
        TransactionRecord(
            type = TransactionType.ALIPAY,
            title = "提现到支付宝",
            time = "2026年3月5日 11:30",
            amount = "-100.00"
        )
    )

    // Fills the screen on white and stacks the bar above the list from the top-left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CommonNavBar(
            title = "提现记录",
            onBack = onBack
        )

        LazyColumn {
            // With no key given, rows are tracked by position, one TransactionItem per record in
            // list order.
            items(list) { record ->
                TransactionItem(
                    record = record
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewWithdrawRecordScreen() {
    // Uses the default no-op onBack, so back does nothing in the preview.
    WithdrawRecordScreen()
}
