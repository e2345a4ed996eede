/*
 * Supplies the grey hint text shown in a search field before the user types.
 */
package com.fenvovel.mryq.ui.feature.search

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun SearchTextPlaceholder() {
    Text(text = "搜索活动、课程、视频", fontSize = 14.sp, color = Color(0xFFBBBBBB))
}
