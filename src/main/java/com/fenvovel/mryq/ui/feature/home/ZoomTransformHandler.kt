/*
 * Applies pinch and pan gestures to shared scale and offset states so content zooms around the
 * fingers. Each event multiplies the scale by the gesture's zoom factor, clamped to 1–4. Reaching
 * 1 resets everything; otherwise the offsets are rescaled about the centroid, shifted by the pan
 * and limited with constrainOffset.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomTransformHandler(
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val maxOffsetX: Float,
    private val maxOffsetY: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            val currentScale = scaleState.floatValue
            // Example: scale 3.5 with zoom 1.5 gives 5.25, clamped to 4. Scale 1.2 with zoom 0.8
            // gives 0.96, clamped to 1, which takes the reset branch.
            val newScale = (currentScale * zoom).coerceIn(1f, 4f)

            if (newScale <= 1f) {
                resetZoom(scaleState, offsetXState, offsetYState)
                // Returning from the lambda skips only this event; the detector keeps handling
                // later ones.
                return@detectTransformGestures
            }

            // The ratio uses the clamped scale, so at the 4x cap it is smaller than the raw zoom.
            // The centroid is taken relative to the view centre.
            val scaleRatio = newScale / currentScale
            val cx = size.width / 2f
            val cy = size.height / 2f
            val dcx = centroid.x - cx
            val dcy = centroid.y - cy

            // Scale around the gesture centroid, then apply the pan
            scaleState.floatValue = newScale
            // Example: offset 0, centroid 100 px right of centre, ratio 2, no pan gives (0 − 100)
            // × 2 + 100 = −100 before limiting. This keeps the point under the fingers in place.
            offsetXState.floatValue =
                offsetXState.floatValue
                    .let { offsetX -> (offsetX - dcx) * scaleRatio + dcx + pan.x }
                    .constrainOffset(newScale, maxOffsetX)
            offsetYState.floatValue =
                offsetYState.floatValue
                    .let { offsetY -> (offsetY - dcy) * scaleRatio + dcy + pan.y }
                    .constrainOffset(newScale, maxOffsetY)
        }
    }
}
