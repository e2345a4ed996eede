/*
 * Fetches topic detail for the target ID, passing the service's response back with no handling.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.network.ApiResponse

suspend fun fetchTopicDetail(service: ContentApiService, targetId: String): ApiResponse<TopicDetail> {
    return service.getTopicDetail(targetId)
}
