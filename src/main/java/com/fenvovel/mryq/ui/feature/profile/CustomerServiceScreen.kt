/*
 * Shows one settings-style row holding the customer service phone number, inside a scaffold with a
 * back navigation bar. formatCustomerServicePhone supplies the displayed text. A tap calls
 * dialCustomerServicePhone on the current Context, so the screen holds no state of its own.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.components.CommonNavBar

/**
 * 联系客服：显示客服电话，点击后打开拨号界面。
 */
@Composable
fun CustomerServiceScreen(onBack: () -> Unit = {}) {
    // The Context is read during composition so the click lambda can use it later; it cannot read
    // LocalContext itself.
    val context = LocalContext.current

    Scaffold(
        topBar = {
            CommonNavBar(
                title = "联系客服",
                onBack = onBack
            )
        },
        containerColor = Color(0xFFF5F5F5)
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            item {
                // Clipping is applied after the horizontal padding, so the 10dp corners fall on
                // the inset card and not at the screen edge.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(10.dp))
                ) {
                    // showArrow marks the row as tappable, and the tap goes straight to the dial
                    // action without confirmation.
                    SettingsRow(
                        title = "客服电话",
                        value = formatCustomerServicePhone(),
                        showArrow = true,
                        onClick = { context.dialCustomerServicePhone() }
                    )
                }
            }
        }
    }
}
