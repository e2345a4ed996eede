/*
 * Wraps the raw topic-detail request so the caller receives a NetworkResult rather than an
 * ApiResponse.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

private suspend fun loadFavoriteTopicResult(
    contentApi: ContentApiService,
    topicId: String
): NetworkResult<TopicDetail> = safeApiCall {
    // The request itself stays in fetchFavoriteTopicDetail; safeApiCall wraps its ApiResponse as
    // the NetworkResult declared above.
    fetchFavoriteTopicDetail(
        contentApi = contentApi,
        topicId = topicId
    )
}
