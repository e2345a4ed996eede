package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * New comment or reply; the reply target goes out as parent_comment_id like the other comment bodies.
 */
data class CommentCreateRequest(
    val content: String,
    val is_reply: Boolean = false,
    @SerializedName("parent_comment_id")
    val reply_to_comment_id: String? = null
)
