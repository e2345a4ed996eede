package com.fenvovel.mryq.api.content

/**
 * Property names match the snake_case JSON keys, so no SerializedName is needed.
 */
data class CollectContentRequest(
    val action: String,
    val content_id: String,
    val content_type: String
) {
    companion object {
        /** The form callers use with camelCase names (a constructor would clash on the JVM). */
        operator fun invoke(
            action: String,
            contentType: String,
            contentId: String? = null
        ) = CollectContentRequest(action, contentId.orEmpty(), contentType)
    }
}
