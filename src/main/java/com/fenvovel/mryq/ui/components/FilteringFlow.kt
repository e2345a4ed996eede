/*
 * Wraps an upstream Boolean flow so that each collect routes values through FilterCollector, and
 * collectors receive only true emissions.
 */
package com.fenvovel.mryq.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 过滤流 — 只传递 true 信号，忽略 false
 */
internal class FilteringFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilterCollector(collector))
    }
}
