package com.fenvovel.mryq.ui.feature.activity

// Maps a lazy list index to the content type of the item at that index.
class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
