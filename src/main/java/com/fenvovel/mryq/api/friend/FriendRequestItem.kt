/*
 * Models one friend request read from JSON with Gson. Each annotated field accepts either its
 * snake_case key or its camelCase key, so both spellings fill the same property, and Gson writes
 * the snake_case name back out. Every property is nullable and defaults to null, so any missing
 * key leaves null.
 */
package com.fenvovel.mryq.api.friend

import com.google.gson.annotations.SerializedName

data class FriendRequestItem(
    val id: String? = null,
    @SerializedName(value = "request_id", alternate = ["requestId"])
    val request_id: String? = null,

    @SerializedName(value = "from_user_id", alternate = ["fromUserId"])
    val from_user_id: String? = null,
    @SerializedName(value = "from_nickname", alternate = ["fromNickname"])
    val from_nickname: String? = null,
    @SerializedName(value = "from_avatar", alternate = ["fromAvatar"])
    val from_avatar: String? = null,
    @SerializedName(value = "from_phone_masked", alternate = ["fromPhoneMasked"])
    val from_phone_masked: String? = null,

    // Also accepts user_id / userId as the recipient id
    @SerializedName(value = "to_user_id", alternate = ["toUserId", "user_id", "userId"])
    val to_user_id: String? = null,
    @SerializedName(value = "to_nickname", alternate = ["toNickname", "nickname"])
    val to_nickname: String? = null,
    @SerializedName(value = "to_avatar", alternate = ["toAvatar", "avatar"])
    val to_avatar: String? = null,
    @SerializedName(value = "to_phone_masked", alternate = ["toPhoneMasked"])
    val to_phone_masked: String? = null,

    val message: String? = null,

    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val created_at: String? = null,

    val status: String? = null
)
