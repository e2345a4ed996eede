/*
 * Turns an index into the key of the item at that position.
 */
package com.fenvovel.mryq.ui.feature.mall

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
