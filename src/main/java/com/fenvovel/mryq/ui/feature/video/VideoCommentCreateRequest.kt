package com.fenvovel.mryq.ui.feature.video

import com.google.gson.annotations.SerializedName

/**
 * Body of a video comment; a null parent posts a top-level comment.
 */
data class VideoCommentCreateRequest(
    val content: String,
    @SerializedName("parent_comment_id")
    val parentCommentId: String? = null
)
