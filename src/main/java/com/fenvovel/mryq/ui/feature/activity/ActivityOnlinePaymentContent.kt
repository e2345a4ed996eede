/*
 * Provides three pieces of the online payment screen, all driven by
 * ActivityOnlinePaymentViewModel: a single-choice list of payment methods, a spinner overlay with
 * the current step text, and a full-screen WebView under a close bar. The list keeps no state of
 * its own. It reads the selection from viewModel.selectedPayment and writes taps back to it. Both
 * the row click and the radio button are turned off while viewModel.isPaying is true.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ComposeWebView

private val Orange = Color(0xFFFD6D03)
private val TextPrimary = Color(0xFF333333)

/** 支付方式：value 为 selectedPayment 的取值。 */
private val PaymentMethods = listOf(
    "wechat" to "微信支付",
    "alipay" to "支付宝支付",
    "balance" to "余额支付",
)

/** 支付方式单选列表；选中项写回 viewModel.selectedPayment。 */
@Composable
internal fun PaymentSurfaceContent(viewModel: ActivityOnlinePaymentViewModel) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // List order is display order. A divider goes before every row except the first, so three
        // methods give two dividers.
        PaymentMethods.forEachIndexed { index, (value, label) ->
            if (index > 0) HorizontalDivider(color = Color(0xFFF0F0F0), modifier = Modifier.padding(horizontal = 16.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !viewModel.isPaying) { viewModel.selectedPayment = value }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(label, color = TextPrimary, fontSize = 15.sp)
                RadioButton(
                    selected = viewModel.selectedPayment == value,
                    onClick = { viewModel.selectedPayment = value },
                    enabled = !viewModel.isPaying,
                    colors = RadioButtonDefaults.colors(selectedColor = Orange),
                )
            }
        }
    }
}

/** 支付进行中的提示：转圈 + 当前步骤文字。 */
@Composable
internal fun PaymentOverlayContent(viewModel: ActivityOnlinePaymentViewModel) {
    Column(
        modifier = Modifier.padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Orange)
        Spacer(modifier = Modifier.height(12.dp))
        // A null payStatusText falls back to the generic paying text.
        Text(text = viewModel.payStatusText ?: "支付中...", color = TextPrimary, fontSize = 14.sp)
    }
}

/** 支付宝支付页（应用内 WebView）。关闭后回到支付页，由页面恢复时查询支付结果。 */
@Composable
internal fun ActivityOnlinePaymentWebViewContent(onClose: () -> Unit, url: String) {
    // The WebView takes all the space under the nav bar. The bar's close action, onClose, is the
    // only exit wired here.
    Column(modifier = Modifier.fillMaxSize()) {
        CommonNavBar("支付宝支付", onClose)
        ComposeWebView(url = url, modifier = Modifier.fillMaxSize())
    }
}
