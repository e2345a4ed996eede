/*
 * Carries one page of activity reviews, its paging numbers and an optional review summary.
 */
package com.fenvovel.mryq.model

data class ActivityReviewListData(
    val limit: Int? = null,
    val list: List<ActivityReviewItem> = emptyList(),
    val page: Int? = null,
    val page_size: Int? = null,
    val total: Int? = null,
    val summary: ActivityReviewSummary? = null
)
