package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.MutableIntState

/** Index of the wheel row currently in the middle. */
internal fun readCenterIndex(centerIndex: MutableIntState): Int = centerIndex.intValue

/** Moves the wheel's middle-row highlight to [value]. */
internal fun writeCenterIndex(centerIndex: MutableIntState, value: Int) {
    centerIndex.intValue = value
}
