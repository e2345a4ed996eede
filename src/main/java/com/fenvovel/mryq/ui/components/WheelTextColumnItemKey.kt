/*
 * Turns an (index, item) key function into an index-only key by looking up items[index].
 */
package com.fenvovel.mryq.ui.components

internal class WheelTextColumnItemKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
