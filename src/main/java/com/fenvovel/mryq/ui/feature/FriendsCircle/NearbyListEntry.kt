/*
 * Wraps friends, activities and groups as rows of one list, each keyed by its kind prefix plus its
 * id.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.NearbyContentItem
import com.fenvovel.mryq.api.friend.NearbyFriendItem

sealed class NearbyListEntry(
    val stableKey: String
) {
    class Friend(val user: NearbyFriendItem) : NearbyListEntry(
        stableKey = "friend_${user.user_id.orEmpty()}"
    )

    class Activity(val item: NearbyContentItem) : NearbyListEntry(
        stableKey = "activity_${item.activityId.orEmpty()}"
    )

    /**
     * Nulls become empty, so groupId g1 with no conversationId yields the key group_g1_.
     */
    class Group(val item: NearbyContentItem) : NearbyListEntry(
        stableKey = "group_" + "${item.groupId.orEmpty()}_${item.conversationId.orEmpty()}"
    )
}
