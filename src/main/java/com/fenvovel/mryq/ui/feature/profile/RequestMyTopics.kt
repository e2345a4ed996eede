/*
 * Fetches page 1 of the user's topics, sized by pageSize, and returns the ApiResponse without
 * safeApiCall.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.TopicListResponse
import com.fenvovel.mryq.network.ApiResponse

/**
 * 请求 ContentApiService.getMyTopics 获取用户话题列表第一页
 */
suspend fun SpaceViewModel.requestMyTopics(userId: String): ApiResponse<TopicListResponse> {
    return contentApiService.getMyTopics(userId, 1, pageSize)
}
