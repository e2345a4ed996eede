package com.fenvovel.mryq.ui.feature.springgala

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any {
        // Throws when index is outside items; key results must be unique.
        return key(items[index])
    }
}
