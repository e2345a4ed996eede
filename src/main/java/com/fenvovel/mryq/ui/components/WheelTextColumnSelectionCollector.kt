/*
 * On every emitted Boolean, whatever its value, resolves the settled index, stores it as the
 * centre index and reports it to onSelectedIndexChange.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class WheelTextColumnSelectionCollector(
    private val onSelectedIndexChange: (Int) -> Unit,
    private val listState: LazyListState,
    private val items: List<String>,
    private val centerIndex: MutableIntState
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        val settled = resolveCenterIndex(listState, items, centerIndex)
        writeCenterIndex(centerIndex, settled)
        onSelectedIndexChange(settled)
        // The callback runs before this suspending scroll starts, so the selection is reported
        // even if the animation is cancelled.
        listState.animateScrollToItem(settled)
    }
}
