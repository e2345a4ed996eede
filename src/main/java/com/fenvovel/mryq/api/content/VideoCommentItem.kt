/*
 * Reads one video comment from JSON whose keys may be snake_case or camelCase, then converts it
 * into the shared CommentItem type used by comment lists. Every field besides id may be missing
 * and then stays null; toCommentItem fills the defaults that the list type needs.
 */
package com.fenvovel.mryq.api.content

import com.fenvovel.mryq.model.CommentItem
import com.google.gson.annotations.SerializedName

/**
 * A comment as the video comment sheet reads it; toCommentItem gives the shared list type.
 */
data class VideoCommentItem(
    @SerializedName(value = "id", alternate = ["comment_id", "commentId"])
    val id: String,
    val content: String? = null,
    @SerializedName(value = "like_count", alternate = ["likeCount"])
    val likeCount: Int? = null,
    @SerializedName(value = "liked", alternate = ["is_liked", "isLiked"])
    val liked: Boolean? = null,
    @SerializedName(value = "parent_comment_id", alternate = ["parentCommentId", "parent_id"])
    val parentCommentId: String? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val createdAt: String? = null,
    @SerializedName(value = "user_id", alternate = ["userId"])
    val userId: String? = null,
    @SerializedName(value = "user_name", alternate = ["userName"])
    val userName: String? = null,
    val nickname: String? = null,
    @SerializedName(value = "user_avatar", alternate = ["userAvatar", "avatar"])
    val userAvatar: String? = null,
    @SerializedName(value = "reply_count", alternate = ["replyCount"])
    val replyCount: Int? = null,
    val images: List<String>? = null
) {
    /**
     * Content and created time become empty strings and a missing like count becomes 0, while
     * liked, reply count, images and the user fields stay nullable; for example {"id":"c1"} gives
     * content "", like_count 0 and is_liked null.
     */
    fun toCommentItem(): CommentItem = CommentItem(
        comment_id = id,
        content = content.orEmpty(),
        created_at = createdAt.orEmpty(),
        like_count = likeCount ?: 0,
        is_liked = liked,
        parent_comment_id = parentCommentId,
        user_id = userId,
        user_name = userName,
        nickname = nickname,
        user_avatar = userAvatar,
        reply_count = replyCount,
        images = images
    )
}
