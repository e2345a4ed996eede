/*
 * On every emitted pair, whatever its contents, recomputes the centre index from the list state
 * and items with resolveCenterIndex, then stores it with writeCenterIndex.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class WheelTextColumnScrollCollector(
    private val listState: LazyListState,
    private val items: List<String>,
    private val centerIndex: MutableIntState
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        writeCenterIndex(
            centerIndex = centerIndex,
            value = resolveCenterIndex(listState, items, centerIndex)
        )
    }
}
