/*
 * A bottom bar position: either a tab by index or the single center slot.
 */
package com.fenvovel.mryq.ui.components

internal sealed interface BottomNavSlot {
    data class Tab(val index: Int) : BottomNavSlot
    data object Center : BottomNavSlot
}
