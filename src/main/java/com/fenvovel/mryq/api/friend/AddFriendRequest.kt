package com.fenvovel.mryq.api.friend

import com.google.gson.annotations.SerializedName

/**
 * 好友申请请求体：{ user_id, message }，message 为空时不发送。
 */
data class AddFriendRequest(
    @SerializedName("user_id") val userId: String,
    val message: String? = null
)
