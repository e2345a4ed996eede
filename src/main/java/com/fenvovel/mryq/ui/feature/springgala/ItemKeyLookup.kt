/*
 * Maps a list index to the key built from that item.
 */
package com.fenvovel.mryq.ui.feature.springgala

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
