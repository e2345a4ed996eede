package com.fenvovel.mryq.api.content

/**
 * Snake_case property names serialize unchanged as the request's JSON keys.
 */
data class LikeContentRequest(
    val action: String,
    val content_id: String,
    val content_type: String
) {
    /** Callers' names for the liked item; targetId is another name for contentId. */
    constructor(
        action: String,
        contentType: String,
        contentId: String? = null,
        targetId: String? = null
    ) : this(action, contentId ?: targetId.orEmpty(), contentType)
}
