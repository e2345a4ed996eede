/*
 * Turns a per-item key function into a key lookup by position over the given list.
 */
package com.fenvovel.mryq.ui.feature.profile

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
