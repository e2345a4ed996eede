package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Collect body for content/collect; the action is always "collect".
 */
data class CollectRequest(
    @SerializedName("content_type")
    val contentType: String,
    @SerializedName("content_id")
    val contentId: String,
    val action: String = "collect"
)
