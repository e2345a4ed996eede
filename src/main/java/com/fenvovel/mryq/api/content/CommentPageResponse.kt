package com.fenvovel.mryq.api.content

import com.fenvovel.mryq.model.CommentItem
import com.google.gson.annotations.SerializedName

/**
 * A comment list read without unwrapping: the envelope's data object is taken as commentPage.
 */
data class CommentPageResponse(
    @SerializedName(value = "commentPage", alternate = ["data", "comment_page"])
    val commentPage: CommentPage = CommentPage()
)

/**
 * Items, total and page default to empty/0, and hasMore to false when the server omits them.
 */
data class CommentPage(
    @SerializedName(value = "items", alternate = ["list", "records"])
    val items: List<CommentItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    @SerializedName(value = "has_more", alternate = ["hasMore"])
    val hasMore: Boolean = false
)
