/*
 * Renders one row of the program list as a MyProgramCard. Each time it draws, it creates new play
 * and manage handlers for the program at that index. The manage handlers of all rows share the
 * same MutableState objects. So opening management from any card writes to the same participants
 * list, loading flag and manageProgram value.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.ProgramParticipant

internal class ProgramListItemContent(
    private val items: List<ProgramItem>,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
    private val selectedTab: MutableState<Int>,
    private val participantsForManage: MutableState<List<ProgramParticipant>>,
    private val isLoadingParticipants: MutableState<Boolean>,
    private val manageProgram: MutableState<ProgramItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, so this must be the same list that set the lazy list's
        // item count.
        val program = items[index]
        // Performer management is offered only on tab 0, the same tab for which loadMorePrograms
        // loads created programs.
        val isMyCreatedTab = selectedTab.value == 0
        MyProgramCard(
            item = program,
            canManagePerformers = isMyCreatedTab,
            onClick = PlayProgramClick(program, onNavigate, context),
            onManage = OpenManageProgram(
                program = program,
                participantsForManage = participantsForManage,
                isLoadingParticipants = isLoadingParticipants,
                manageProgram = manageProgram,
            ),
        )
    }
}
