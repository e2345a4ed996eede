package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Like body for content/like; the action is always "like".
 */
data class LikeRequest(
    @SerializedName("content_type")
    val contentType: String,
    @SerializedName("content_id")
    val contentId: String,
    val action: String = "like"
)
