/*
 * Describes a program's creator as Gson reads it, accepting several key spellings for each field.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default. A null is_following means the value was absent,
 * which differs from false. If several spellings of one key appear, Gson keeps the last one it
 * reads.
 */
data class ProgramCreator(
    @SerializedName(value = "user_id", alternate = ["userId", "id", "uid"])
    val user_id: String? = null,
    @SerializedName(value = "nickname", alternate = ["nick_name", "nickName", "name", "user_name", "userName"])
    val nickname: String? = null,
    @SerializedName(value = "avatar", alternate = ["avatar_url", "avatarUrl", "user_avatar", "userAvatar", "head_img", "headImg"])
    val avatar: String? = null,
    @SerializedName(value = "is_following", alternate = ["isFollowing", "is_followed", "isFollowed"])
    val is_following: Boolean? = null
)
