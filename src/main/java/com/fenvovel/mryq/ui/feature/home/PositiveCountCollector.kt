/*
 * Wraps a collector and forwards only values above zero, so zero and negative counts are dropped.
 */
package com.fenvovel.mryq.ui.feature.home

import kotlinx.coroutines.flow.FlowCollector

internal class PositiveCountCollector<T>(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) {
            collector.emit(value)
        }
    }
}
