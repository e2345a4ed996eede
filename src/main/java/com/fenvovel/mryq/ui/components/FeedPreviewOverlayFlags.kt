package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.MutableState

/** Writes the preview's "action sheet shown" flag. */
internal fun setShowActionSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Writes the preview's "current page is zoomed" flag. */
internal fun setIsCurrentPageZoomed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
