package com.fenvovel.mryq.api.friend

import com.google.gson.annotations.SerializedName

/**
 * 用户搜索结果。friend_status is the raw relation text; read it through
 * FriendRelationStatus.normalize.
 */
data class UserSearchItem(
    @SerializedName(value = "user_id", alternate = ["userId", "id"])
    val user_id: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val phone: String? = null,
    val bio: String? = null,
    val province: String? = null,
    val city: String? = null,
    @SerializedName(value = "friend_status", alternate = ["friendStatus", "relation"])
    val friend_status: String? = null
)
