package com.fenvovel.mryq.ui.feature.springgala

// Default content type for lazy list items: none.
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?,
    ): Nothing? {
        // Null gives every item the same content type, so compositions can be reused.
        return null
    }
}
