package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Comment body without its target; alternate parent keys apply only when reading JSON.
 */
data class PostCommentBody(
    val content: String,
    @SerializedName(value = "parent_comment_id", alternate = ["parent_id", "parentCommentId"])
    val parent_comment_id: String? = null,
    val images: List<String>? = null
)
