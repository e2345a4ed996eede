package com.fenvovel.mryq.ui.feature.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.fenvovel.mryq.ui.components.CommonNavBar

/**
 * Entry of "publish_business_order" (发布商单). The app has no business-order API, so the screen
 * holds only its navigation bar.
 */
@Composable
fun PublishBusinessOrderScreen(onBack: () -> Unit = {}) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding()
    ) {
        CommonNavBar(title = "发布商单", onBack = onBack)
    }
}
