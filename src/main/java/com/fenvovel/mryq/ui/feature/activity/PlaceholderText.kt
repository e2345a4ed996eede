/*
 * Draws a full-width grey placeholder string. Compact mode keeps it to one ellipsized line.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class PlaceholderText(
    private val isCompact: Boolean,
    private val placeholder: String
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // When not compact, Int.MAX_VALUE lifts the line cap, so the text wraps and the ellipsis
        // only cuts it in compact mode.
        Text(
            text = placeholder,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF999999),
            fontSize = 14.sp,
            lineHeight = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (isCompact) 1 else Int.MAX_VALUE
        )
    }
}
