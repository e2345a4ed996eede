/*
 * Holds one topic's title, content, optional cover and four counters; it is Serializable, and type
 * defaults to null.
 */
package com.fenvovel.mryq.model

import java.io.Serializable

data class SquareTopicItem(
    val id: String,
    val type: String? = null,
    val title: String,
    val content: String,
    val cover: String?,
    val author_id: String,
    val view_count: Int,
    val like_count: Int,
    val comment_count: Int,
    val share_count: Int
) : Serializable
