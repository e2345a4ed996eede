package com.fenvovel.mryq.api.friend

import com.google.gson.annotations.SerializedName

/**
 * 好友列表条目。id is the friendship record id; friend_user_id is the friend's user id, which
 * callers prefer.
 */
data class FriendItem(
    val id: String? = null,
    @SerializedName(value = "friend_user_id", alternate = ["friendUserId", "user_id", "userId"])
    val friend_user_id: String? = null,
    val nickname: String? = null,
    val avatar: String? = null
)
