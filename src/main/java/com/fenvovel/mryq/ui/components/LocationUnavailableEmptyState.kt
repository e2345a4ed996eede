/*
 * Shows a stateless empty state for missing location: an image, one line of text and, when a
 * callback is given, a button. It checks no permission or service itself; the button only calls
 * the caller's callback. The column centers its content only within the height the caller's
 * modifier allows.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R

/**
 * 定位不可用时的空状态：提示文字，以及可选的“开启定位”按钮（传入 onEnableLocation 时显示）。
 * Callers name the text message or tip.
 */
@Composable
fun LocationUnavailableEmptyState(
    modifier: Modifier = Modifier,
    message: String? = null,
    tip: String? = null,
    buttonColor: Color = Color(0xFFFD6D03),
    onEnableLocation: (() -> Unit)? = null,
) {
    // The horizontal padding is applied after the caller's modifier, so it adds to any padding the
    // caller sets.
    Column(
        modifier = modifier.padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The image is decorative and has no content description; the text below carries the
        // meaning.
        Image(
            painter = painterResource(id = R.drawable.not_dw_data),
            contentDescription = null,
            modifier = Modifier.size(160.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(12.dp))
        // message wins over tip, and tip over the built-in text. With message null and tip set,
        // the tip is shown.
        Text(
            text = message ?: tip ?: "开启定位后可查看附近内容",
            color = Color(0xFF999999),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // The spacer sits inside the check, so no empty gap is left when there is no button.
        if (onEnableLocation != null) {
            Spacer(Modifier.height(20.dp))
            // onEnableLocation is passed straight to the button; opening settings or requesting
            // permission is left to the caller.
            Button(
                onClick = onEnableLocation,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = buttonColor, contentColor = Color.White),
            ) {
                Text("开启定位", fontSize = 15.sp)
            }
        }
    }
}
