package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Body of DELETE content/like/{content_id}; the id is also in the path.
 */
data class UnlikeTargetRequest(
    @SerializedName("content_id")
    val contentId: String,
    val action: String = "unlike"
)
