/*
 * Holds one program entry decoded from JSON by Gson, mapping several spellings of many keys onto
 * one property: each @SerializedName value is the key Gson writes, and each listed alternate is
 * also accepted when reading, so both "likes" and "likeCount" fill like_count. Publisher details
 * can arrive nested, as creator (also read from "user") or author, or as flat author_ and user_
 * fields, and each form lands in its own property.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Gson uses
 * before setting fields; a key missing from the JSON therefore keeps its default, such as
 * like_count 0 or invite_code null. Nullable fields such as is_voted stay null when absent, which
 * callers can tell apart from an explicit false.
 */
data class ProgramItem(
    @SerializedName(value = "id", alternate = ["program_id", "programId"]) val id: String = "",
    val title: String = "",
    @SerializedName(value = "cover_image", alternate = ["cover", "coverImage"]) val cover_image: String = "",
    val description: String = "",
    val category: String = "",
    @SerializedName(value = "invite_code", alternate = ["inviteCode", "verify_code", "verifyCode"]) val invite_code: String? = null,
    val status: String = "",
    @SerializedName(value = "like_count", alternate = ["likes", "likeCount"]) val like_count: Int = 0,
    @SerializedName(value = "is_favorited", alternate = ["is_collected"]) val is_favorited: Boolean = false,
    @SerializedName(value = "is_voted", alternate = ["is_liked", "isLiked"]) val is_voted: Boolean? = null,
    val votes: Int = 0,
    val score: Int = 0,
    @SerializedName(value = "view_count", alternate = ["views", "viewCount"]) val view_count: Int = 0,
    val created_at: String = "",
    val video_url: String? = null,
    val favorite_count: Int? = null,
    val share_count: Int? = null,
    val vote_count: Int? = null,
    @SerializedName(value = "comment_count", alternate = ["commentCount", "comments_count"]) val comment_count: Int? = null,
    val is_registered: Boolean? = null,
    val performer: String? = null,  // 演出人员
    val sort_order: Int? = null,
    val updated_at: String? = null,
    val type: String? = null,
    @SerializedName(value = "creator", alternate = ["user"]) val creator: ProgramCreator? = null,
    @SerializedName("author") val author: ProgramCreator? = null,
    @SerializedName(value = "author_id", alternate = ["authorId"]) val author_id: String? = null,
    @SerializedName(value = "author_name", alternate = ["authorName"]) val author_name: String? = null,
    @SerializedName(value = "author_avatar", alternate = ["authorAvatar"]) val author_avatar: String? = null,
    @SerializedName(value = "user_id", alternate = ["userId"]) val user_id: String? = null,
    @SerializedName(value = "nickname", alternate = ["nick_name", "nickName", "user_name", "userName"]) val nickname: String? = null,
    @SerializedName(value = "avatar", alternate = ["avatar_url", "avatarUrl", "user_avatar", "userAvatar", "head_img", "headImg"]) val avatar: String? = null,
    @SerializedName(value = "is_following", alternate = ["isFollowing", "is_followed", "isFollowed"]) val is_following: Boolean? = null,
    @SerializedName(value = "is_following_publisher", alternate = ["isFollowingPublisher"]) val is_following_publisher: Boolean? = null,
    val participants: List<ProgramParticipant>? = null,
    val virtual_vote_count: Int? = null,
    val vote_user_count: Int? = null
)
