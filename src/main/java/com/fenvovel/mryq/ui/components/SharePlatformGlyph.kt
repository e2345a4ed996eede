package com.fenvovel.mryq.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Glyph inside a share tile: the first character of the channel label, in [tint], [sizeSp] large.
 * A blank label shows nothing.
 */
@Composable
internal fun SharePlatformGlyph(label: String, tint: Color, sizeSp: Int) {
    val glyph = label.trim().take(1)
    if (glyph.isEmpty()) return
    Text(text = glyph, color = tint, fontSize = sizeSp.sp, fontWeight = FontWeight.Bold)
}
