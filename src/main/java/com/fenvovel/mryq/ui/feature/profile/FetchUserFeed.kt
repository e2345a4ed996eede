/*
 * Fetches one page of a user's moments from contentApiService, sized by the view model's pageSize.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.content.MomentListResponse
import com.fenvovel.mryq.network.ApiResponse

suspend fun SpaceViewModel.requestUserFeed(
    userId: String,
    nextPage: Int
): ApiResponse<MomentListResponse> {
    return contentApiService.getMoments(
        userId,
        nextPage,
        pageSize
    )
}
