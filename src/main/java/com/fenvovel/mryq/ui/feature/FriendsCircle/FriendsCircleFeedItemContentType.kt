package com.fenvovel.mryq.ui.feature.FriendsCircle

// Maps a list index to the content type of the item at that index.
class FriendsCircleFeedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
