package com.fenvovel.mryq.model

/**
 * 粉丝数据模型
 */
data class FollowerData(
        val avatar: String,
        val age: Int? = null,
        val followed_at: String,
        val gender: String? = null,
        val nickname: String,
        val region: String? = null,
        val user_id: String,
        val is_followed: Boolean? = null,
        val is_following: Boolean? = null,
        val is_verified: Boolean? = null
)
