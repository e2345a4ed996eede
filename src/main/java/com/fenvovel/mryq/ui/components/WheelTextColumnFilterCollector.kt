package com.fenvovel.mryq.ui.components

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a downstream collector and silently drops every true emission.
 */
internal class WheelTextColumnFilterCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Boolean> {

    // Only false values are passed on downstream.
    override suspend fun emit(value: Boolean) {
        if (!value) {
            collector.emit(value)
        }
    }
}
