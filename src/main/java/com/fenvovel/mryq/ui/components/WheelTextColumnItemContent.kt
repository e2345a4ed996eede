/*
 * Draws one row of a text wheel column: a full-width box of fixed itemHeight with the item text
 * centred in it. The row whose index equals the shared centerIndex, read through readCenterIndex,
 * is drawn dark grey, 18sp and bold. Every other row is light grey, 15sp and normal weight.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

internal class WheelTextColumnItemContent(
    private val items: List<String>,
    private val itemHeight: Dp,
    private val centerIndex: MutableIntState
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        val isCenter = index == readCenterIndex(centerIndex)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight),
            contentAlignment = Alignment.Center
        ) {
            // With maxLines = 1, long labels stay on a single line inside the fixed row height.
            Text(
                text = item,
                color = Color(if (isCenter) 0xFF333333 else 0xFFCCCCCC),
                fontSize = if (isCenter) 18.sp else 15.sp,
                fontWeight = if (isCenter) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
