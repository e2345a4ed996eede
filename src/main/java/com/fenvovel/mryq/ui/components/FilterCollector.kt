/*
 * Wraps a Boolean FlowCollector and forwards only true values to it, dropping every false
 * emission.
 */
package com.fenvovel.mryq.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
