package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.MutableFloatState

private class DoubleTapZoomAnimation(
    private val isZoomed: Boolean,
    private val maxOffsetX: Float,
    private val maxOffsetY: Float,
    private val onZoomChanged: (Boolean) -> Unit,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState
) {
    /**
     * Double tap toggles between 1x and 2.5x. isZoomed is the value captured at construction, not
     * the live scale.
     */
    suspend fun animate() {
        if (isZoomed) {
            animateZoom(
                onZoomChanged = onZoomChanged,
                scaleState = scaleState,
                offsetXState = offsetXState,
                offsetYState = offsetYState,
                targetScale = 1f,
                maxOffsetX = maxOffsetX,
                maxOffsetY = maxOffsetY
            )
        } else {
            // 2.5x lies inside the 1..4 range that pinching is clamped to.
            animateZoom(
                onZoomChanged = onZoomChanged,
                scaleState = scaleState,
                offsetXState = offsetXState,
                offsetYState = offsetYState,
                targetScale = 2.5f,
                maxOffsetX = maxOffsetX,
                maxOffsetY = maxOffsetY
            )
        }
    }
}
