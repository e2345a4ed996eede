package com.fenvovel.mryq.ui.feature.interest

/**
 * Turns a per-item key lambda into a lookup by position in items.
 */
class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
