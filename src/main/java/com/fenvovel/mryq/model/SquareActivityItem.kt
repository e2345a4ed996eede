/*
 * Holds one activity record as immutable values, serializable through Java serialization.
 */
package com.fenvovel.mryq.model

import java.io.Serializable

/**
 * Only cover, location_name and the last three fields may be null; those three default to null.
 */
data class SquareActivityItem(
    val id: String,
    val title: String,
    val description: String,
    val cover: String?,
    val type: String,
    val start_time: String,
    val end_time: String,
    val location_name: String?,
    val max_participants: Int,
    val current_participants: Int,
    val fee: Double,
    val organizer_id: String,
    val share_count: Int,
    val view_count: Int,
    val video_url: String? = null,
    val published_at: String? = null,
    val created_at: String? = null
) : Serializable
