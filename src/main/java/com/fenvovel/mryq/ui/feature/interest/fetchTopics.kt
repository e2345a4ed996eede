/*
 * Declares a private extension on InterestViewModel that requests the weekly hot-topic list,
 * identically to fetchHotTopics.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.api.content.HotTopicListResponse
import com.fenvovel.mryq.network.ApiResponse

/**
 * 获取话题列表（周榜，第1页，每页10条）
 */
private suspend fun InterestViewModel.fetchTopics(): ApiResponse<HotTopicListResponse> {
    return contentApiService.getHotTopics("week", 1, 10)
}
