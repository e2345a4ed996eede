/*
 * A flow that collects its upstream through a positive-count collector, so downstream collectors
 * receive only counts above zero.
 */
package com.fenvovel.mryq.ui.feature.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PositiveCountFlow(
    private val upstream: Flow<Int>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(PositiveCountCollector<Int>(collector))
    }
}
