/*
 * Describes one video with nullable cover and video links, a duration and counters; type defaults
 * to null and is_liked to false when omitted.
 */
package com.fenvovel.mryq.model

import java.io.Serializable

data class SquareVideoItem(
    val id: String,
    val type: String? = null,
    val title: String,
    val description: String,
    val cover_url: String?,
    val video_url: String?,
    val author_id: String,
    val duration: Int,
    val view_count: Int,
    val like_count: Int,
    val comment_count: Int,
    val is_liked: Boolean = false
) : Serializable
