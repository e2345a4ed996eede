/*
 * Runs a press-and-hold voice gesture: a press starts recording if onVoicePressStart allows it,
 * and dragging upward past voiceCancelThresholdPx switches to cancel mode. Lifting all pointers
 * ends it, reporting the final cancel flag.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VoicePressGestureHandler(
    private val onVoicePressStart: () -> Boolean,
    private val onRecordingStateChange: (Boolean, Boolean) -> Unit,
    private val voiceCancelThresholdPx: Float,
    private val onVoicePressEnd: (Boolean) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false starts the press even if another handler consumed the
            // down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val canStart = onVoicePressStart()
            if (!canStart) {
                return@awaitEachGesture
            }

            onRecordingStateChange(true, false)
            // Cancel is re-evaluated on each move, so sliding back restores recording; with
            // threshold 100, start y 500 and finger at 380, 120 > 100 cancels.
            val startY = down.position.y
            var isCancelMode = false

            try {
                while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Main)
                    val change = event.changes.firstOrNull { it.id == down.id }
                    if (change != null) {
                        // Dragging upward beyond the threshold switches to cancel mode.
                        val cancel = (startY - change.position.y) > voiceCancelThresholdPx
                        isCancelMode = cancel
                        onRecordingStateChange(true, cancel)
                    }
                    if (event.changes.none { it.pressed }) {
                        break
                    }
                }
            } finally {
                // In finally, so the end is reported even if the coroutine is cancelled mid-press.
                onVoicePressEnd(isCancelMode)
            }
        }
    }
}
