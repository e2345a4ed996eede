package com.fenvovel.mryq.ui.feature.home

/**
 * View data of an activity_recommend card: the lead line, the label over the other activities,
 * and at most three activities (the first one is shown featured).
 */
data class HomeActivityRecommendData(
    val subText: String,
    val moreActivitiesLabel: String,
    val activities: List<HomeRecommendedActivityItem>,
)
