package com.fenvovel.mryq.api.content

/**
 * Title, description, category and video_url are required; every other field defaults to null.
 */
data class CreateSpringFestivalProgramRequest(
    val title: String,
    val description: String,
    val category: String,
    val video_url: String,
    val performer: String? = null,
    val province: String? = null,
    val city: String? = null,
    val cover: String? = null,
    val cover_image: String? = null
)
