/*
 * Splits the free-text notes into checked preset options and a leftover "other" text, which back
 * the notes dialog's selection state.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.utils.formatActivityTextForDisplay
import kotlinx.coroutines.CoroutineScope

internal class NotesSelectionSync(
    private val showNotesDialog: MutableState<Boolean>,
    private val notes: MutableState<String>,
    private val notesOptions: MutableState<List<String>>,
    private val notesSelected: MutableState<Set<String>>,
    private val notesOther: MutableState<String>
) {
    suspend fun CoroutineScope.invoke() {
        // Runs only while the notes dialog is shown; otherwise both selection states stay as they
        // are.
        if (!showNotesDialog.value) return
        // The notes are first formatted for display and then matched against the current option
        // list; both results replace the selection states together.
        val (selected, other) = splitActivityFieldToSelectedAndOther(
            formatActivityTextForDisplay(notes.value),
            notesOptions.value
        )
        notesSelected.value = selected
        notesOther.value = other
    }
}
