/*
 * Handles pinch and pan on an image that is already zoomed, writing the new scale and offsets into
 * shared float states. Scale stays between 1 and 4. A pinch down to 1 resets the zoom, and any
 * other change reports true through onZoomChanged. The private helpers at the end only read or
 * write each state's floatValue.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class FeedZoomableGestureHandler(
    private val isZoomed: Boolean,
    private val maxOffsetX: Float,
    private val maxOffsetY: Float,
    private val onZoomChanged: (Boolean) -> Unit,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Pinch and pan are handled only while isZoomed is true. Otherwise the handler returns at
        // once and detects nothing.
        if (!isZoomed) return

        detectTransformGestures { centroid, pan, gestureZoom, _ ->
            val oldScale = zoomScaleOf(scaleState)
            // Example: oldScale 3 with gestureZoom 1.5 gives 4.5, which is clamped to 4.
            val newScale = (oldScale * gestureZoom).coerceIn(1f, 4f)
            // Since the scale was clamped to at least 1, this branch means the pinch reached the
            // unzoomed size. resetZoom then handles the state, and onZoomChanged(true) is skipped.
            if (newScale <= 1f) {
                resetZoom(
                    onZoomChanged = onZoomChanged,
                    scale = scaleState,
                    offsetX = offsetXState,
                    offsetY = offsetYState
                )
                return@detectTransformGestures
            }

            // Scale around the gesture centroid, measured from the view center, then apply the pan.
            val factor = newScale / oldScale
            val cx = size.width / 2f
            val cy = size.height / 2f
            val ox = centroid.x - cx
            val oy = centroid.y - cy
            // The scale is written before the offsets are computed, but those offsets use factor
            // and oldScale, which were captured earlier, so this order does not change them.
            setZoomScale(scaleState, value = newScale)
            setOffsetX(
                offsetXState,
                value = constrainOffset(
                    offset = (offsetXOf(offsetXState) - ox) * factor + ox + pan.x,
                    scale = newScale,
                    halfSize = maxOffsetX
                )
            )
            setOffsetY(
                offsetYState,
                value = constrainOffset(
                    offset = (offsetYOf(offsetYState) - oy) * factor + oy + pan.y,
                    scale = newScale,
                    halfSize = maxOffsetY
                )
            )
            // Called on every transform event that stays above scale 1, not only when the image
            // first becomes zoomed.
            onZoomChanged(true)
        }
    }
}

private fun zoomScaleOf(state: MutableFloatState): Float = state.floatValue

private fun offsetXOf(state: MutableFloatState): Float = state.floatValue

private fun offsetYOf(state: MutableFloatState): Float = state.floatValue

private fun setZoomScale(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setOffsetX(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setOffsetY(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
