package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the edit profile screen.
 */
object ComposableSingletonsEditProfileScreen {
    // Trailing arrow icon shown at the end of a profile row
    @JvmField
    var lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCCCCCC)
        )
    }

    // Label of the save button
    @JvmField
    var lambda_2: @Composable RowScope.() -> Unit = {
        Text("保存", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }

    // Screen with default arguments
    @JvmField
    var lambda_3: @Composable () -> Unit = {
        EditProfileScreen()
    }
}
