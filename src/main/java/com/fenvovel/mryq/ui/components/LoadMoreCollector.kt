/*
 * Collector that calls onLoadMore for every emitted value, ignoring the Boolean itself.
 */
package com.fenvovel.mryq.ui.components

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到加载更多信号时触发 onLoadMore
 */
internal class LoadMoreCollector(private val onLoadMore: () -> Unit) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onLoadMore()
    }
}
