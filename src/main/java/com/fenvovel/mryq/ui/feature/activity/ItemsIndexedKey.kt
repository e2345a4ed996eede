/*
 * Adapts a key function that takes index and item into the grid's index-only key lambda by looking
 * up the item in items.
 */
package com.fenvovel.mryq.ui.feature.activity

internal class ItemsIndexedKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
