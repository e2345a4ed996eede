package com.fenvovel.mryq.ui.feature.springgala

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must be within items, or List.get throws IndexOutOfBoundsException; key results
     * must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
