/*
 * Loads one page of a user's topics from contentApiService, with the view model's pageSize as the
 * page length.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.TopicListResponse
import com.fenvovel.mryq.network.ApiResponse

suspend fun SpaceViewModel.requestMyTopics(userId: String, nextPage: Int): ApiResponse<TopicListResponse> {
    return contentApiService.getMyTopics(
        userId,
        nextPage,
        pageSize
    )
}
