/*
 * Passes a topic ID to the content API's detail request and hands back the raw ApiResponse without
 * wrapping it.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun fetchFavoriteTopicDetail(
    contentApi: ContentApiService,
    topicId: String
): ApiResponse<TopicDetail> = contentApi.getTopicDetail(
    topicId = topicId
)
