/*
 * Wraps a Boolean flow so that each collection goes through WheelTextColumnFilterCollector, which
 * passes only false values downstream.
 */
package com.fenvovel.mryq.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WheelTextColumnFilterFlow(
    private val flow: Flow<Boolean>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(WheelTextColumnFilterCollector(collector))
    }
}
