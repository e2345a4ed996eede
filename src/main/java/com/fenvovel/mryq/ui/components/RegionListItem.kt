/*
 * Draws one full-width row of a lazy list from `items[index]`, highlighting it when `index` equals
 * `selectedIndex` and passing taps back through `onSelect`.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 区域列表项
 */
@Composable
fun LazyItemScope.RegionListItem(
    index: Int,
    selectedIndex: Int,
    selectedBg: Color,
    onSelect: (Int) -> Unit,
    items: List<String>,
    selectedText: Color,
    normalText: Color
) {
    // Selection is only an index comparison, so the caller owns `selectedIndex` and must update it
    // in `onSelect` for the highlight to move. For example, index 2 with `selectedIndex` 2 is
    // highlighted.
    val isSelected = index == selectedIndex

    // `clip` comes before `background` so the highlight gets rounded corners. `clickable` comes
    // before `padding`, so the padded area also takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) selectedBg else Color.Transparent)
            .clickable { onSelect(index) }
            .padding(horizontal = 8.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // `items[index]` throws if `index` is outside the list. The selected row grows from 14sp
        // to 18sp bold and stays on one line.
        Text(
            text = items[index],
            color = if (isSelected) selectedText else normalText,
            fontSize = if (isSelected) 18.sp else 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
    }
}
