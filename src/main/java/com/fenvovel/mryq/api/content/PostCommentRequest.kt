/*
 * Builds the body for posting a comment. Callers may name the target as content or target, and the
 * parent by either id name.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * contentType and contentId win over targetType and targetId, and each falls back to an empty
 * string. For example, targetType "post" with no contentType gives content_type "post". Gson also
 * reads parent_comment_id from parent_id or parentCommentId.
 */
data class PostCommentRequest(
    val content_type: String,
    val content_id: String,
    val content: String,
    @SerializedName(value = "parent_comment_id", alternate = ["parent_id", "parentCommentId"])
    val parent_comment_id: String? = null,
    val images: List<String>? = null
) {
    /** Callers' names for the target (content or target) and the parent id. */
    constructor(
        content: String,
        images: List<String>? = null,
        contentType: String? = null,
        contentId: String? = null,
        targetType: String? = null,
        targetId: String? = null,
        parentCommentId: String? = null,
        parentId: String? = null
    ) : this(contentType ?: targetType.orEmpty(), contentId ?: targetId.orEmpty(), content, parentCommentId ?: parentId, images)
}
