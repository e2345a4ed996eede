/*
 * Fetches page nextPage of the user's activities, with null as the second argument and the shared
 * pageSize; the caller picks the page.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.model.ActivityListData
import com.fenvovel.mryq.network.ApiResponse

/**
 * 请求 ActivityApiService.getMyActivities 的第 [nextPage] 页（不带过滤条件）
 */
suspend fun SpaceViewModel.requestMoreMyActivities(userId: String, nextPage: Int): ApiResponse<ActivityListData> {
    return activityApiService.getMyActivities(
        userId,
        null,
        nextPage,
        pageSize,
    )
}
