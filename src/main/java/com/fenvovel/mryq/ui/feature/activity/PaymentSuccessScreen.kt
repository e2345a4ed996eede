/*
 * Shows the result of a payment. A LaunchedEffect asks PaymentSuccessViewModel to fetch the
 * result, and each composition reads isLoading, paymentResult and error from the view model. While
 * loading, only a spinner appears between the spacers. After that, the success heading, the
 * passed-in title and four label/value rows from PaymentSuccessRow appear, each row falling back
 * to "--". The bottom button is always shown, and the id it hands to onNavigate depends on type.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.ui.components.CommonNavBar

/**
 * 支付结果页：按 paymentId（或 id 为 order_ 开头的订单号）查询支付结果并展示。
 * 「查看订单」把 id 交给 onNavigate：课程进入学习页，活动进入活动订单页，其他进入订单详情。
 */
@Composable
fun PaymentSuccessScreen(
    paymentId: String,
    title: String,
    type: String,
    id: String,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: PaymentSuccessViewModel = viewModel(),
) {
    // Keyed on all three inputs, so the fetch runs on first composition and again only when one of
    // them changes, not on every recomposition.
    LaunchedEffect(paymentId, type, id) {
        viewModel.fetchPaymentResult(paymentId, type, id)
    }
    // The button's click lambda below captures this snapshot. Before the result arrives, it sees
    // null.
    val result = viewModel.paymentResult
    Scaffold(
        topBar = { CommonNavBar(title = "支付结果", onBack = onBack) },
        containerColor = Color(0xFFF5F5F5),
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(24.dp))
            // The spinner replaces the heading and all four rows, including the error text, which
            // is shown only in the loaded branch.
            if (viewModel.isLoading) {
                CircularProgressIndicator(color = Color(0xFFFB7629))
            } else {
                Text("支付成功", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                Spacer(Modifier.height(8.dp))
                Text(title, fontSize = 15.sp, color = Color(0xFF666666))
                Spacer(Modifier.height(20.dp))
                // The amount is formatted with two decimals. For example, 12.5 shows "¥12.50". A
                // null result or a null amount shows "--".
                PaymentSuccessRow("支付金额", result?.amount?.let { "¥%.2f".format(it) } ?: "--")
                PaymentSuccessRow("支付方式", result?.payment_method.orEmpty().ifBlank { "--" })
                // order_no is preferred, and order_id is used only when order_no is null. An empty
                // but non-null order_no therefore shows "--" even if order_id is set.
                PaymentSuccessRow("订单编号", (result?.order_no ?: result?.order_id).orEmpty().ifBlank { "--" })
                PaymentSuccessRow("支付时间", result?.paid_at.orEmpty().ifBlank { "--" })
                viewModel.error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, fontSize = 13.sp, color = Color(0xFFE53935))
                }
            }
            Spacer(Modifier.height(32.dp))
            // For "course" and "activity", onNavigate always gets the page id. For any other type
            // it gets the result's order_id when present, else the id. For example, type "vip"
            // with order_id "A1" navigates with "A1", and a click before loading finishes uses the
            // id.
            Button(
                onClick = { onNavigate(result?.order_id?.takeIf { type != "course" && type != "activity" } ?: id) },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(23.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFB7629)),
            ) {
                // Only "course" changes the label. Every other type, including "activity", reads
                // "查看订单".
                Text(if (type == "course") "去学习" else "查看订单", fontSize = 16.sp, color = Color.White)
            }
        }
    }
}

@Composable
private fun PaymentSuccessRow(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, fontSize = 14.sp, color = Color(0xFF999999))
        Text(value, fontSize = 14.sp, color = Color(0xFF333333))
    }
}
