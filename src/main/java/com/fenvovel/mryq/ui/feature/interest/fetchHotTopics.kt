/*
 * Declares a private extension on InterestViewModel that requests the weekly hot-topic list
 * through contentApiService.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.api.content.HotTopicListResponse
import com.fenvovel.mryq.network.ApiResponse

/**
 * 获取热门话题列表（周榜，第1页，每页10条）
 */
private suspend fun InterestViewModel.fetchHotTopics(): ApiResponse<HotTopicListResponse> {
    return contentApiService.getHotTopics("week", 1, 10)
}
