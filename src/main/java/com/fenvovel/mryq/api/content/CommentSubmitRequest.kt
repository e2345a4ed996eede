package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Comment with its target in the body, sent as the same JSON keys as PostCommentRequest.
 */
data class CommentSubmitRequest(
    @SerializedName("content_id")
    val targetId: String,
    @SerializedName("content_type")
    val targetType: String,
    val content: String,
    @SerializedName("parent_comment_id")
    val parentId: String? = null
)
