/*
 * Gives null as the content type for every index, though an out-of-range index still throws.
 */
package com.fenvovel.mryq.ui.components

class ItemsIndexedNullContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
