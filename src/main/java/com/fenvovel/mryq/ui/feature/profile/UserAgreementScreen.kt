/*
 * Draws a screen whose top bar, inside CommonHeader, holds a back icon and a centered title over a
 * near-white background. The only action is tapping the icon, which hands control back to the
 * caller through onBack.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader

/**
 * The onBack parameter defaults to a no-op, so the screen can be shown without any navigation
 * wired in.
 */
@Composable
fun UserAgreementScreen(

    onBack: () -> Unit = {}

) {

    Scaffold(
        topBar = {
            CommonHeader {
                // The Box fills the header width so that Center alignment places the title in the
                // middle of the whole bar, while the icon is pinned to the start edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The 24dp icon is the only tap target on the screen, and its null content
                    // description leaves it without a spoken label.
                    Image(
                        painter = painterResource(id = R.drawable.back_left),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.CenterStart)
                            .clickable { onBack.invoke() },
                        contentScale = ContentScale.Fit
                    )

                    // Because it is aligned independently of the icon, the title stays centered no
                    // matter how wide the icon is.
                    Text(
                        text = "用户协议",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        containerColor = Color(0xFFF9F9F9)
    ) {

    }
}
