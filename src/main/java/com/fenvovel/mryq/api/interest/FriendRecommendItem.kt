package com.fenvovel.mryq.api.interest

/**
 * Only user_id and nickname are non-null; check the other fields before display.
 */
data class FriendRecommendItem(
    val user_id: String,      // 用户ID
    val nickname: String,     // 昵称
    val avatar: String? = null, // 头像
    val age: Int? = null,     // 年龄
    val city: String? = null, // 城市
    val match_count: Int? = 0,// 匹配数
    val type: String? = null  // 类型
)
