/*
 * Color constants in 0xAARRGGBB form; the 80 set feeds the dark scheme and the 40 set the light
 * one.
 */
package com.fenvovel.mryq.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// 品牌橙色
val BrandOrange = Color(0xFFFF6600)

// 主品牌色（与 BrandOrange 相同），用于强调图标与选中态
val BrandPrimary = BrandOrange

// 主要文字颜色
val TextPrimary = Color(0xFF333333)
