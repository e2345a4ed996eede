/*
 * Sums up reviews as a count, nullable averages and tag counts, defaulting to zero, null and
 * empty.
 */
package com.fenvovel.mryq.ui.feature.activity

data class ReviewSummary(
    val totalCount: Int = 0,
    val avgTotal: Float? = null,
    val avgMood: Float? = null,
    val avgFun: Float? = null,
    val avgValue: Float? = null,
    val tags: List<TagCount> = emptyList()
)
