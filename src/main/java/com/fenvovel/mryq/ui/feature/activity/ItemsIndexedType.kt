package com.fenvovel.mryq.ui.feature.activity

internal class ItemsIndexedType(private val items: List<String>) : (Int) -> Any? {
    // Photo items carry no content type.
    override fun invoke(index: Int): Any? {
        // Evaluated only for its bounds check, so a bad index still throws.
        items[index]
        return null
    }
}
