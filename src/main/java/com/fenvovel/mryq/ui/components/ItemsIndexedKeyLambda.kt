/*
 * Turns a key function that takes an index and an item into one that takes only an index, by
 * passing key(index, items[index]).
 */
package com.fenvovel.mryq.ui.components

class ItemsIndexedKeyLambda(
    private val key: (index: Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(index, items[index])
}
