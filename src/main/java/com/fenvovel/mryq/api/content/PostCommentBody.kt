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
) {
    /** Callers' names for the parent id and images; the first non-null of each is sent. */
    constructor(
        content: String,
        resources: List<String>? = null,
        parentId: String? = null,
        parentCommentId: String? = null,
        replyToCommentId: String? = null,
        images: List<String>? = null
    ) : this(content, parentId ?: parentCommentId ?: replyToCommentId, images ?: resources)
}
