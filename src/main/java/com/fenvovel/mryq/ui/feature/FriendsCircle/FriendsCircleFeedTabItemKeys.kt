package com.fenvovel.mryq.ui.feature.FriendsCircle

// Maps a lazy list index to the key of the item at that index.
class FriendsCircleFeedTabItemKeys<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
