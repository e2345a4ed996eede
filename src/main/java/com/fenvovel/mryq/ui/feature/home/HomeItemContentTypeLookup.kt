/*
 * Turns a per-row content-type function into an index lookup over the row list.
 */
package com.fenvovel.mryq.ui.feature.home

internal class HomeItemContentTypeLookup(
    private val contentType: (HomeFeedRow) -> Any?,
    private val items: List<HomeFeedRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
