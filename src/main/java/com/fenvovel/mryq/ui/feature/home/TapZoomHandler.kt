/*
 * Toggles zoom on double tap between scale 1 and 2.5, using shared scale and offset states. The
 * tap detector runs in the pointer input scope, but its double-tap callback is not suspending. The
 * animation is therefore launched in the supplied coroutine scope.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TapZoomHandler(
    private val coroutineScope: CoroutineScope,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val maxOffsetX: Float,
    private val maxOffsetY: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                coroutineScope.launch {
                    // The 1.05 threshold treats a scale barely above 1, such as 1.02 left by a
                    // pinch, as unzoomed. A double tap there zooms in to 2.5 rather than animating
                    // back to 1.
                    if (scaleState.floatValue > 1.05f) {
                        animateZoom(scaleState, offsetXState, offsetYState, 1f, maxOffsetX, maxOffsetY)
                    } else {
                        animateZoom(scaleState, offsetXState, offsetYState, 2.5f, maxOffsetX, maxOffsetY)
                    }
                }
            }
        )
    }
}
