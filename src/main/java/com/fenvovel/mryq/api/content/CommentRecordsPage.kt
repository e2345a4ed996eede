package com.fenvovel.mryq.api.content

import com.fenvovel.mryq.model.CommentItem
import com.google.gson.annotations.SerializedName

/**
 * One page of comments read as records; the same JSON as CommentListData (list, total, has_more).
 */
data class CommentRecordsPage(
    @SerializedName(value = "records", alternate = ["list", "items"])
    val records: List<CommentItem> = emptyList(),
    val total: Int? = null,
    @SerializedName(value = "has_more", alternate = ["hasMore"])
    val hasMore: Boolean? = null
)
