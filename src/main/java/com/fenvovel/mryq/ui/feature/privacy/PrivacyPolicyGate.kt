/*
 * Draws a full-page blocker shown while privacy consent is missing: a white surface that absorbs
 * taps, with the app logo, a prompt and two actions. The caller owns the consent state, and this
 * composable only reports intent through onAgree and onShowDialog. It keeps no state beyond the
 * remembered interaction source. Its size comes only from the caller's modifier, so the caller
 * must pass a full-size modifier for the gate to cover the content beneath.
 */
package com.fenvovel.mryq.ui.feature.privacy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.theme.BrandOrange

/**
 * 未同意隐私政策时盖在应用内容之上的整页拦截：
 * 可直接同意，或重新打开 [PrivacyPolicyDialog] 查看协议。
 */
@Composable
fun PrivacyPolicyGate(
    modifier: Modifier = Modifier,
    onAgree: () -> Unit,
    onShowDialog: () -> Unit
) {
    // Taps on the empty area are swallowed so nothing underneath can be used before consent.
    Box(
        modifier = modifier
            .background(Color.White)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {
        // The horizontal 32dp padding keeps the prompt and the full-width button off the screen
        // edges. Centring comes from both the Box's contentAlignment and the Column's own
        // arrangement.
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A null contentDescription makes accessibility services treat the logo as decorative
            // and skip it.
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = null,
                modifier = Modifier.size(72.dp)
            )
            // The gaps grow from 8dp to 24dp to 28dp, which separates the logo, the prompt and the
            // actions into distinct groups.
            Spacer(modifier = Modifier.height(24.dp))
            // The prompt text is fixed here and is not taken from string resources, so it is not
            // localised.
            Text(
                text = "请阅读并同意《用户协议》和《隐私政策》后继续使用问伴",
                color = Color(0xFF1A1A1A),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            // The button below uses a 24dp corner radius, exactly half of its 48dp height, so it
            // draws as a pill shape.
            Spacer(modifier = Modifier.height(28.dp))
            // 同意并继续
            Button(
                onClick = onAgree,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandOrange)
            ) {
                // White label on the BrandOrange container.
                Text("同意并继续", color = Color.White)
            }
            // Only 8dp separates the secondary action, so it reads as belonging to the main
            // button.
            Spacer(modifier = Modifier.height(8.dp))
            // 查看协议：重新显示弹窗
            TextButton(onClick = onShowDialog) {
                // The grey label keeps this action visually weaker than the consent button.
                Text("查看协议", color = Color(0xFF999999))
            }
        }
    }
}
