package com.fenvovel.mryq.ui.feature.interest

/**
 * Maps a list index to the content type of the item at that position.
 */
@Suppress("UNUSED")
private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside the items list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
