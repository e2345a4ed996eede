/*
 * Names the three message-page empty states, matching the FriendsCircleMessageSubTab entries one
 * for one.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

/**
 * 朋友圈消息页“空状态”类型。
 */
enum class FriendsCircleMessageEmptyType
{
    CHAT,
    INTERACTION,
    NEW_FRIEND
}
