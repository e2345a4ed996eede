/*
 * Renders one program row of a lazy list, looking the program up by index in a fixed list and
 * passing row taps and share taps to the supplied callbacks with that program.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvovel.mryq.api.content.ProgramItem

internal class SubVenueProgramItemContent(
    private val items: List<ProgramItem>,
    private val onProgramClick: (ProgramItem) -> Unit,
    private val shareHandler: (ProgramItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within the bounds of items.
        val program = items[index]
        SubVenueProgramListItem(
            program = program,
            onClick = { onProgramClick(program) },
            onShareClick = { shareHandler(program) },
        )
    }
}
