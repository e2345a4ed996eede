/*
 * Holds one recommended activity row with optional fields left null, plus display helpers that
 * treat blank or padded text as missing.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeRecommendedActivityItem(
    val activityId: String,
    val title: String,
    val startTimeLabel: String,
    val locationLabel: String,
    val priceLabel: String? = null,
    val groupId: String? = null,
    val coverUrl: String? = null,
    val detailApiPath: String? = null,
    val detailApiMethod: String? = null,
    val leadText: String? = null,
    val subText: String? = null
) {
    fun displayLeadText(): String? = leadText?.trim()?.takeIf { it.isNotBlank() }

    fun displaySubText(): String? = subText?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Uses the lead text first, then the trimmed title, then a fixed label, so an item whose lead
     * and title are both blank still shows text.
     */
    fun displayTitle(): String = displayLeadText()
        ?: title.trim().takeIf { it.isNotBlank() }
        ?: "活动"
}
