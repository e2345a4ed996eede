/*
 * Maps a list index to a content type by applying contentType to the FollowerItem at that index in
 * items.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.ui.feature.interest.FollowerItem

internal class FriendsCircleNewFriendContentType(
    private val contentType: (FollowerItem) -> Any?,
    private val items: List<FollowerItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
