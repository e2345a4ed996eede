package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ========== 数据模型 ==========
data class ActivityMenuModel(
    val name: String,
    val iconRes: Int,
    val color: Color,
    val iconWidth: Dp = 48.dp,
    val iconHeight: Dp = 48.dp
)
