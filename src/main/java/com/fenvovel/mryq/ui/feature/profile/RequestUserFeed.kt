/*
 * Fetches page 1 of the user's moments with pageSize and returns the ApiResponse directly, while
 * deleteMomentAndUpdate goes through safeApiCall.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.MomentListResponse
import com.fenvovel.mryq.network.ApiResponse

/**
 * 请求 ContentApiService.getMoments 获取用户动态第一页
 */
suspend fun SpaceViewModel.requestUserFeed(userId: String): ApiResponse<MomentListResponse> {
    return contentApiService.getMoments(
        userId,
        1,
        pageSize,
    )
}
