/*
 * Adapts a per-item key function into a per-index key lookup over items.
 */
package com.fenvovel.mryq.ui.feature.profile

internal class FavoriteItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
