/*
 * Supplies the content lambda for one lazy list item of common locations: it reads edit mode and
 * selection from shared MutableState and passes them to CommonLocationManageRow, so changes to
 * either state recompose the row.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CommonLocationItem(
    private val items: List<Any?>,
    private val isEditMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry at index is not an ActivityCommonLocation.
        val location = items[index] as ActivityCommonLocation
        val inEdit = isEditMode.value
        val isSelected = selectedIds.value.contains(location.id)
        // The toggle is rebuilt only when location changes by equals, so recompositions reuse it.
        val onSelectionToggle = remember(location) {
            SelectionToggle(location, selectedIds)
        }
        CommonLocationManageRow(
            location = location,
            isEditing = inEdit,
            isSelected = isSelected,
            onSelectionToggle = onSelectionToggle,
        )
    }
}
