/*
 * Picks the target scale for a double tap and passes it to animateZoom: 1 when the image is zoomed
 * and 2.5 when it is not. Both branches share the same scale and offset states, and each passes
 * the maximum offsets as the half width and half height.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.MutableFloatState

internal class DoubleTapZoomAnimation(
    private val isZoomed: Boolean,
    private val maxOffsetX: Float,
    private val maxOffsetY: Float,
    private val onZoomChanged: (Boolean) -> Unit,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState
) {
    suspend fun animate() {
        // isZoomed is fixed when the object is built, so the direction comes from that captured
        // flag and not from the current value in scaleState.
        if (isZoomed) {
            animateZoom(
                onZoomChanged = onZoomChanged,
                scale = scaleState,
                offsetX = offsetXState,
                offsetY = offsetYState,
                targetScale = 1f,
                halfWidth = maxOffsetX,
                halfHeight = maxOffsetY
            )
        } else {
            animateZoom(
                onZoomChanged = onZoomChanged,
                scale = scaleState,
                offsetX = offsetXState,
                offsetY = offsetYState,
                targetScale = 2.5f,
                halfWidth = maxOffsetX,
                halfHeight = maxOffsetY
            )
        }
    }
}
