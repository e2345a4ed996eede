package com.fenvovel.mryq.ui.feature.interest

/**
 * Maps a list index to the key of the item at that position.
 */
@Suppress("UNUSED")
private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside the items list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
