/*
 * Declares the three message sub-tabs, and the declaration order sets each entry's ordinal.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

/**
 * 朋友圈消息页二级分栏，[label] 为分栏显示的文字。
 */
enum class FriendsCircleMessageSubTab(val label: String)
{
    CHAT(label = "聊天"),
    INTERACTION(label = "互动"),
    NEW_FRIEND(label = "新朋友")
}
