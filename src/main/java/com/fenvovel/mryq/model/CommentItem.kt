/*
 * Holds one comment as Gson reads it from JSON, with each key accepted in snake_case, camelCase or
 * a short form and stored in one snake_case property. Replies nest as further CommentItem values,
 * so a thread forms a tree. Read-only camelCase properties give the same data back, turning a null
 * like flag or reply count into false or 0.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * If a JSON object holds more than one of the names listed for a field, Gson keeps the value of
 * the last one it reads.
 */
data class CommentItem(
    @SerializedName(value = "comment_id", alternate = ["commentId", "id", "_id"])
    val comment_id: String,
    val content: String = "",
    @SerializedName(value = "content_id", alternate = ["contentId"])
    val content_id: String? = null,
    @SerializedName(value = "content_type", alternate = ["contentType"])
    val content_type: String? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val created_at: String = "",
    @SerializedName(value = "like_count", alternate = ["likeCount"])
    val like_count: Int = 0,
    @SerializedName(value = "is_liked", alternate = ["isLiked", "liked"])
    val is_liked: Boolean? = null,
    @SerializedName(value = "parent_comment_id", alternate = ["parentCommentId", "parent_id", "parentId"])
    val parent_comment_id: String? = null,
    val status: String? = null,
    val title: String? = null,
    @SerializedName(value = "user_id", alternate = ["userId"])
    val user_id: String? = null,
    @SerializedName(value = "user_name", alternate = ["userName", "name"])
    val user_name: String? = null,
    val nickname: String? = null,
    @SerializedName(value = "user_avatar", alternate = ["userAvatar", "avatar"])
    val user_avatar: String? = null,
    @SerializedName(value = "reply_count", alternate = ["replyCount"])
    val reply_count: Int? = null,
    val replies: List<CommentItem>? = null,
    val images: List<String>? = null
) {
    /** Builds a comment from camelCase names; avatar is the user avatar. */
    constructor(
        commentId: String,
        content: String = "",
        createdAt: String = "",
        nickname: String? = null,
        avatar: String? = null,
        replyCount: Int? = null,
        replies: List<CommentItem>? = null
    ) : this(
        comment_id = commentId,
        content = content,
        created_at = createdAt,
        nickname = nickname,
        user_avatar = avatar,
        reply_count = replyCount,
        replies = replies
    )

    // camelCase views of the fields for callers that read them that way.
    val id: String get() = comment_id
    /**
     * Both isLiked and liked read is_liked, so a null from the server counts as not liked.
     */
    val isLiked: Boolean get() = is_liked == true
    val liked: Boolean get() = is_liked == true
    val likeCount: Int get() = like_count
    val createdAt: String get() = created_at
    /**
     * A null reply_count reads as 0; this count is the field's value, not the size of replies.
     */
    val replyCount: Int get() = reply_count ?: 0
}
