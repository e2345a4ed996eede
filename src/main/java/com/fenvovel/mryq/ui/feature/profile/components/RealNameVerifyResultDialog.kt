/*
 * Turns a RealNameVerifyResult into an icon, a title, a message and a button label, then draws
 * them in a white rounded card inside a platform Dialog. Each of these values is picked by its own
 * `when` over the result, so adding a result means touching every branch. The caller owns
 * visibility and decides what each callback does. This composable only routes outside taps and
 * back presses differently for the pending state, while the button reports every outcome through
 * onConfirm.
 */
package com.fenvovel.mryq.ui.feature.profile.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.fenvovel.mryq.R

/**
 * 实名认证结果弹窗。
 * 审核中的结果在点外部/返回关闭时走 [onPendingDismiss]，其余结果走 [onDismiss]；按钮统一走 [onConfirm]。
 * 失败时优先显示服务器给出的 [failureMessage]。
 */
@Composable
fun RealNameVerifyResultDialog(
    result: RealNameVerifyResult,
    failureMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onPendingDismiss: () -> Unit,
) {
    // These `when` blocks are expressions with no else branch, so the code compiles only while
    // they name every result value.
    val iconRes = when (result) {
        RealNameVerifyResult.Success -> R.drawable.ic_success
        RealNameVerifyResult.Pending -> R.drawable.ic_info
        RealNameVerifyResult.Failure -> R.drawable.ic_failure
    }
    val title = when (result) {
        RealNameVerifyResult.Success -> "认证成功"
        RealNameVerifyResult.Pending -> "认证审核中"
        RealNameVerifyResult.Failure -> "认证失败"
    }
    val message = when (result) {
        RealNameVerifyResult.Success -> "您已完成实名认证"
        RealNameVerifyResult.Pending -> "认证信息已提交，请耐心等待审核"
        // A null, empty or whitespace-only failureMessage falls back to the default text. For
        // example, "  " gives the default, while "身份证号不匹配" is shown as given.
        RealNameVerifyResult.Failure -> failureMessage?.takeIf { it.isNotBlank() } ?: "认证未通过，请核对信息后重试"
    }

    // This runs on back press or a tap outside the card, not on the button. Only Pending uses
    // onPendingDismiss.
    Dialog(
        onDismissRequest = {
            if (result == RealNameVerifyResult.Pending) onPendingDismiss() else onDismiss()
        }
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon has no content description, because the title text below states the
                // same result.
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp)
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = title,
                    color = Color(0xFF1A1A1A),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = message,
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(24.dp))
                // One callback serves all three results. The caller must check the result itself
                // to tell a retry (Failure) from a plain close.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6A2A))
                ) {
                    // Failure labels the button for re-entering details. Success and Pending share
                    // the plain confirm label.
                    Text(
                        text = if (result == RealNameVerifyResult.Failure) "重新填写" else "确定",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
