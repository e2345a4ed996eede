/*
 * Click action that opens the management view for one program by updating shared screen state.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.ProgramParticipant

internal class OpenManageProgram(
    private val program: ProgramItem,
    private val participantsForManage: MutableState<List<ProgramParticipant>>,
    private val isLoadingParticipants: MutableState<Boolean>,
    private val manageProgram: MutableState<ProgramItem?>,
) : () -> Unit {
    /**
     * Clears the old participants and raises the loading flag before it publishes the program.
     * This way the view opens empty and loading, and does not show the previous program's
     * participants.
     */
    override fun invoke() {
        participantsForManage.value = emptyList()
        isLoadingParticipants.value = true
        manageProgram.value = program
    }
}
