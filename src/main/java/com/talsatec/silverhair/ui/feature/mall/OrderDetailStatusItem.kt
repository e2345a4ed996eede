/*
 * Shows an order's status string as a bold heading inside a lazy list item.
 */
package com.talsatec.silverhair.ui.feature.mall

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class OrderDetailStatusItem(private val order: OrderDetail) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The styling is fixed: 20sp bold text in opaque #333333 grey, with 16dp padding on the
        // start, top and bottom and none at the end.
        Text(
            text = order.status,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333),
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 0.dp, bottom = 16.dp)
        )
    }
}
