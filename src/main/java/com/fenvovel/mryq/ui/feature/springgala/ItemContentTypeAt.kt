/*
 * Adapts an item-based content-type function to the index-based lookup lazy lists use.
 */
package com.fenvovel.mryq.ui.feature.springgala

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
