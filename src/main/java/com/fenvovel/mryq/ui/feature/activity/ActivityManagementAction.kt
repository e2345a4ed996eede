/*
 * Pairs a title, subtitle, icon resource and icon background color with a click handler; visible
 * only in this file.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.ui.graphics.Color

private data class ActivityManagementAction(
    val title: String,
    val subtitle: String,
    val iconRes: Int,
    val iconBackground: Color,
    val onClick: () -> Unit
)
