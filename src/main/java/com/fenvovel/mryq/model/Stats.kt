/*
 * Groups six counters; only collect_count has a default, zero when not passed.
 */
package com.fenvovel.mryq.model

data class Stats(
    val participant_count: Int,
    val share_count: Int,
    val view_count: Int,
    val like_count: Int,
    val comment_count: Int,
    val collect_count: Int = 0
)
