/*
 * Request body carrying image URLs plus an optional topic for generating share text.
 */
package com.fenvovel.mryq.api.content

data class GenerateShareContentRequest(
    val image_urls: List<String>,
    val topic: String? = null
)
