/*
 * Draws one category tab inside a lazy list, with the selection held in a MutableState shared by
 * the caller. Tapping writes this tab's index into that state. Each tab that reads the state then
 * recomposes, so the selected one shows larger bold colored text and an underline.
 */
package com.fenvovel.mryq.ui.feature.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 分类Tab项内容
 */
@Composable
internal fun LazyItemScope.CategoryTabItemContent(
    index: Int,
    selectedIndex: MutableState<Int>,
    categories: List<String>
) {
    // The whole column is the click target, so tapping the text or the underline selects the tab.
    Column(
        modifier = Modifier.clickable { selectedIndex.value = index },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // index must be within categories, or the lookup throws.
        Text(
            text = categories[index],
            fontSize = if (selectedIndex.value == index) 16.sp else 14.sp,
            fontWeight = if (selectedIndex.value == index) FontWeight.Bold else FontWeight.Normal,
            color = if (selectedIndex.value == index) Color(0xFFFD6D03) else Color.Black
        )
        // Only the selected tab adds the 20x2 dp bar with 4 dp above it, so unselected tabs are 6
        // dp shorter.
        if (selectedIndex.value == index) Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .width(20.dp)
                .height(2.dp)
                .background(Color(0xFFFD6D03), RoundedCornerShape(1.dp))
        )
    }
}
