package com.fenvovel.mryq.api.content

/**
 * 话题统计
 */
data class TopicStats(
    val comment_count: Int,
    val like_count: Int,
    val collect_count: Int? = null,
    val share_count: Int,
    val view_count: Int
)
