package com.fenvovel.mryq.ui.feature.interest

/**
 * Adapts a per-item content-type lambda into a lookup by position in items.
 */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
