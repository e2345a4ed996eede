/*
 * Holds one user entry from a feed payload decoded by Gson; every field is nullable, so an absent
 * key leaves null.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

data class FeedUser(
    @SerializedName(value = "user_id", alternate = ["userId", "id", "uid"]) val user_id: String? = null,
    @SerializedName(value = "nickname", alternate = ["nick_name", "nickName", "name", "user_name", "userName"]) val nickname: String? = null,
    @SerializedName(value = "avatar", alternate = ["avatar_url", "avatarUrl", "user_avatar", "userAvatar", "head_img", "headImg"]) val avatar: String? = null,
    val community: String? = null,
    @SerializedName(value = "match_score", alternate = ["matchScore"]) val match_score: Int? = null,
    val badges: List<String>? = null,
    @SerializedName(value = "is_following", alternate = ["isFollowing"]) val is_following: Boolean? = null,
    val distance: Double? = null
)
