/*
 * Shows a screen whose top bar has a back icon at the left and a bold title centred across the
 * full width, over a light grey background. Tapping the icon calls onBack, so the caller decides
 * what going back does. The screen does no navigation itself.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader

/**
 * onBack defaults to a no-op, so the preview and callers without navigation can render the screen,
 * and taps then do nothing.
 */
@Composable
fun PrivacyPolicyScreen(
    onBack: () -> Unit = {}
) {
    Scaffold(
        topBar = {
            CommonHeader{
                // In a Box each child aligns on its own, so the title stays centred on the whole
                // width no matter how wide the icon is.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)) {
                    // Because clickable comes after size in the chain, the tap area is exactly the
                    // 24 dp icon pinned to the start edge.
                    Image(
                        painter = painterResource(R.drawable.back_left),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.CenterStart)
                            .clickable(onClick = onBack),
                        contentScale = ContentScale.Fit
                    )

                    Text(
                        text = "隐私政策",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color(0xFF000000),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        containerColor = Color(0xFFF9F9F9),
        content = {}
    )
}

/**
 * The preview relies on the no-op default for onBack.
 */
@Preview
@Composable
fun PreviewPrivacyPolicyScreen() {
    PrivacyPolicyScreen()
}
