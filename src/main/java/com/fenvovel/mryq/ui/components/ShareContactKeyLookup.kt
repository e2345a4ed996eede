/*
 * Turns a list index into a key by applying key to the item there.
 */
package com.fenvovel.mryq.ui.components

private class ShareContactKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
