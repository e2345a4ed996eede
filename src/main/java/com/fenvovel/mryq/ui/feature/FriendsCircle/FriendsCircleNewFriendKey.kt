/*
 * Maps a list index to a lazy-list key by applying key to the FollowerItem at that index.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.ui.feature.interest.FollowerItem

internal class FriendsCircleNewFriendKey(
    private val key: (FollowerItem) -> Any,
    private val items: List<FollowerItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        items[index]
    )
}
