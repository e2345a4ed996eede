/*
 * Turns horizontal drags into tab changes. Drag deltas are summed in dragAccumPx; on drag end the
 * sum is compared with swipeThresholdPx to pick a neighbouring tab for viewModel.selectTab, then
 * reset to zero, as it is on cancel.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class SwipeGestureHandler(
    private val swipeThresholdPx: Float,
    private val selectedTab: Int,
    private val tabs: List<String>,
    private val viewModel: ImmersiveCourseViewModel,
    private val dragAccumPx: MutableState<Float>
): PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                // Swiping left past the threshold moves to the next tab, swiping right to the previous one
                val nextTab = when {
                    dragAccumPx.value <= -swipeThresholdPx -> selectedTab + 1
                    dragAccumPx.value >= swipeThresholdPx -> selectedTab - 1
                    else -> selectedTab
                }
                dragAccumPx.value = 0f
                if (tabs.isNotEmpty()) {
                    // coerceIn keeps the result inside the tab list: with three tabs, selected
                    // index 2 and a left swipe, nextTab is 3 and is clamped back to 2.
                    viewModel.selectTab(nextTab.coerceIn(0, tabs.lastIndex))
                }
            },
            onDragCancel = { dragAccumPx.value = 0f },
            onHorizontalDrag = { change, dragAmount ->
                dragAccumPx.value += dragAmount
            }
        )
    }

}
