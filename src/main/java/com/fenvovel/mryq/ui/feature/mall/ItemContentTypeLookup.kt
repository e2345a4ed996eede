/*
 * Maps a list index to the content type of the item at that index.
 */
package com.fenvovel.mryq.ui.feature.mall

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
