/*
 * Fetches page 1 of the user's activities, with null and pageSize, which is the same call
 * requestMoreMyActivities makes for later pages.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.model.ActivityListData
import com.fenvovel.mryq.network.ApiResponse

/**
 * 请求 ActivityApiService.getMyActivities 获取第一页（不带过滤条件）
 */
suspend fun SpaceViewModel.requestMyActivities(userId: String): ApiResponse<ActivityListData> {
    return activityApiService.getMyActivities(
        userId,
        null,
        1,
        pageSize,
    )
}
