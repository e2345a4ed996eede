/*
 * Holds the data for creating an activity: title and description are required, and every other
 * field is nullable with a null default, so callers set only what they have.
 */
package com.fenvovel.mryq.api.activity

/**
 * start_time, end_time and registration_deadline are plain Strings, so their date format is left
 * to the caller.
 */
data class CreateActivityRequest(
    val title: String,
    val description: String,
    val cover: String? = null,
    val images: List<String>? = null,
    val video_url: String? = null,
    val video_cover: String? = null,
    val type: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val location_name: String? = null,
    val location_address: String? = null,
    val location_latitude: Double? = null,
    val location_longitude: Double? = null,
    val max_participants: Int? = null,
    val registration_deadline: String? = null,
    val fee: Double? = null,
    val category: String? = null,
    val tag_id: String? = null,
    val registration_requirements: String? = null,
    val fee_description: String? = null,
    val notes: String? = null,
    val process_description: String? = null
)
