/*
 * Engagement counters for a hot topic; all four are required integer values.
 */
package com.fenvovel.mryq.api.content

data class HotTopicStats(
    val comment_count: Int,
    val like_count: Int,
    val share_count: Int,
    val view_count: Int
)
