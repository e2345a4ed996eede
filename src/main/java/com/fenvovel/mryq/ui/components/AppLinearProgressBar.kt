/*
 * Draws a horizontal progress bar as a rounded, clipped track with a filled inner box whose width
 * is the progress fraction. The Int overload turns a 0–100 percentage into a fraction and passes
 * it to the Float version, which clamps it and renders.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AppLinearProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    backgroundColor: Color = Color(0xFFEEEEEE),
    progressColor: Color = Color(0xFFFFB75E),
) {
    val clampedProgress = progress.coerceIn(0f, 1f)
    // Half the height as the corner radius gives pill-shaped ends. The same shape is used for the
    // fill, so the fill's leading end is rounded too.
    val radius = RoundedCornerShape(height / 2)
    Box(
        modifier = modifier
            .height(height)
            .clip(radius)
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // At zero progress only the track is drawn, with no fill box.
        if (clampedProgress > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(clampedProgress)
                    .background(progressColor, radius),
            )
        }
    }
}

@Composable
fun AppLinearProgressBar(
    progress: Int,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    backgroundColor: Color = Color(0xFFEEEEEE),
    progressColor: Color = Color(0xFFFFB75E),
) {
    // The percentage is clamped before scaling: 150 becomes 100 and then 1f, -5 becomes 0f, and 37
    // becomes 0.37f.
    AppLinearProgressBar(
        progress = progress.coerceIn(0, 100) / 100f,
        modifier = modifier,
        height = height,
        backgroundColor = backgroundColor,
        progressColor = progressColor,
    )
}
