/*
 * Turns a per-row key function into an index lookup over the row list.
 */
package com.fenvovel.mryq.ui.feature.home

internal class HomeItemKeyLookup(
    private val key: (HomeFeedRow) -> Any,
    private val items: List<HomeFeedRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
