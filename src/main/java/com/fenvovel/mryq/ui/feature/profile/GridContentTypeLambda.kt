/*
 * Lets an item-based content type function answer index-based grid queries.
 */
package com.fenvovel.mryq.ui.feature.profile

private class GridContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
