/*
 * Handles taps on a preview image. A double tap launches the zoom toggle animation in the given
 * coroutine scope. A long press runs the long-press action, and a single tap closes the preview
 * only while the image is not zoomed.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FeedZoomableTapHandler(
    private val coroutineScope: CoroutineScope,
    private val isZoomed: Boolean,
    private val maxOffsetX: Float,
    private val maxOffsetY: Float,
    private val onZoomChanged: (Boolean) -> Unit,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val onLongPressAction: () -> Unit,
    private val onCloseAction: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                coroutineScope.launch {
                    // A new animation object is built for each double tap, using the isZoomed
                    // value this handler captured.
                    DoubleTapZoomAnimation(
                        isZoomed = isZoomed,
                        maxOffsetX = maxOffsetX,
                        maxOffsetY = maxOffsetY,
                        onZoomChanged = onZoomChanged,
                        scaleState = scaleState,
                        offsetXState = offsetXState,
                        offsetYState = offsetYState
                    ).animate()
                }
            },
            onLongPress = { onLongPressAction() },
            onTap = { if (!isZoomed) onCloseAction() }
        )
    }
}
