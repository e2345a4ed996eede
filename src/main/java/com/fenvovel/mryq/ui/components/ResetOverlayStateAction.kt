/*
 * Clears both overlay flags, current-page zoomed and action sheet shown, by setting each to false.
 * Because it is a suspend operator, it must be invoked from a coroutine or other suspend code.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.MutableState

private class ResetOverlayStateAction(
    private val isCurrentPageZoomedState: MutableState<Boolean>,
    private val showActionSheetState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        setIsCurrentPageZoomed(isCurrentPageZoomedState, value = false)
        setShowActionSheet(showActionSheetState, value = false)
    }
}
