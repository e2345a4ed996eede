/*
 * Picks the text and color of the send-code label from the shared countdown and sent-code states.
 * While seconds remain, that count is shown in gray; otherwise brand-colored text tells a first
 * request from a resend.
 */
package com.fenvovel.mryq.ui.feature.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ForgotPasswordCountdownLabel(
    orangeBrand: Color,
    countdown: MutableState<Int>,
    hasSentCode: MutableState<Boolean>,
) {
    Text(
        text =
            when {
                // Checked before hasSentCode, so a running countdown hides the resend text;
                // countdown 5 shows "5s后重发".
                countdown.value > 0 -> "${countdown.value}s后重发"
                hasSentCode.value -> "重新获取"
                else -> "获取验证码"
            },
        color =
            if (countdown.value > 0) Color(0xFF444444) else orangeBrand,
        fontSize = 14.sp,
    )
}
