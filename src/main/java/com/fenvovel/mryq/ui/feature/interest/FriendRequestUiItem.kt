package com.fenvovel.mryq.ui.feature.interest

/**
 * 好友请求 UI 数据类
 */
data class FriendRequestUiItem(
    val requestId: String,
    val userId: String,
    val nickname: String,
    val avatar: String?,
    val message: String?,
    val createdAt: String,
    val status: String?
)
