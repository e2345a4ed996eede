package com.fenvovel.mryq.api.content

/**
 * Snake_case property names serialize unchanged as the request's JSON keys.
 */
data class LikeContentRequest(
    val action: String,
    val content_id: String,
    val content_type: String
)
