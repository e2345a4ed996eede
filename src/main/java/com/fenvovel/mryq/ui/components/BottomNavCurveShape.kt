/*
 * Builds a bar outline with flat sides and bottom. When enabled, its top edge dips into a smooth
 * notch centered horizontally.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class BottomNavCurveShape(
    private val curveRadius: Float = 38f,
    private val enableCurve: Boolean = true,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val path = Path()
        val w = size.width
        val h = size.height
        // The radius and offset are scaled by density. At density 2, the default 38 gives a notch
        // 76px deep at the center.
        val r = curveRadius * density.density
        val centerX = w / 2
        val curveOffset = 15f * density.density
        path.moveTo(0f, 0f)
        if (enableCurve) {
            // Notch dipping down from the top edge, centered horizontally
            val start = centerX - r
            // The flat top edge stops curveOffset before the notch, so the first cubic eases down
            // from level to depth r at centerX.
            path.lineTo(start - curveOffset, 0f)
            path.cubicTo(
                start, 0f,
                start, r,
                centerX, r
            )
            val end = centerX + r
            // A mirror-image cubic rises back to the top edge and ends curveOffset past the notch.
            path.cubicTo(
                end, r,
                end, 0f,
                end + curveOffset, 0f
            )
        }
        // With enableCurve false, this line alone forms the whole straight top edge.
        path.lineTo(w, 0f)
        path.lineTo(w, h)
        path.lineTo(0f, h)
        path.close()
        return Outline.Generic(path)
    }
}
