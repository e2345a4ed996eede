/*
 * Renders one tab title, styled by whether its index is the selected tab: selected titles are
 * white, bold and 16 sp, the rest normal weight, 15 sp and white at 80% opacity.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class TabLabel(
    private val selectedTab: Int,
    private val index: Int,
    private val title: String
) {

    @Composable
    operator fun invoke() {
        // Selection is by index, so duplicate titles are still told apart.
        val isSelected = selectedTab == index
        val fontSize = if (isSelected) 16.sp else 15.sp
        val fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        val textColor = when {
            isSelected -> Color.White
            else -> Color.White.copy(alpha = 0.8f)
        }
        Text(
            text = title,
            color = textColor,
            fontSize = fontSize,
            fontWeight = fontWeight
        )
    }
}
