/*
 * Holds a bottom navigation entry's label and its unselected and selected icon values.
 */
package com.fenvovel.mryq.ui.components

data class BottomNavItem(
    val label: String,
    val iconUnselected: Int,
    val iconSelected: Int
)
