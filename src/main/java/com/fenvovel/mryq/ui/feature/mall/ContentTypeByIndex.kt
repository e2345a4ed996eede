/*
 * Turns a function that gives an item's content type into one that takes a list index instead,
 * looking the item up in items first.
 */
package com.fenvovel.mryq.ui.feature.mall

internal class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
