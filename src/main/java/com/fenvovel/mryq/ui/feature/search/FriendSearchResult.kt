package com.fenvovel.mryq.ui.feature.search

/** 好友搜索结果项 */
data class FriendSearchResult(
    val rank: Int,
    val avatarRes: Int,
    val name: String,
    val isFemale: Boolean,
    val isVip: Boolean,
    val age: Int,
    val city: String,
    val bio: String,
    val match: Int
)
