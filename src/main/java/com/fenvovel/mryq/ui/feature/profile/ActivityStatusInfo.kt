/*
 * Pairs a status label with the color it is drawn in.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.ui.graphics.Color

internal data class ActivityStatusInfo(
    val text: String,
    val color: Color
)
