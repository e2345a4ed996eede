/*
 * Holds one tapped interaction so the list can show it first on return, handed out once by
 * consumePinned.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

/** 用户从通知列表点击点赞/评论/回复后，返回时固定在顶部的“当前通知”。 */
internal object InteractionPinnedNotificationStore {
    @Volatile
    var pinnedItem: FriendsCircleInteractionItem? = null

    fun setPinned(item: FriendsCircleInteractionItem) {
        pinnedItem = item
    }

    fun consumePinned(): FriendsCircleInteractionItem? {
        val item = pinnedItem
        pinnedItem = null
        return item
    }
}
