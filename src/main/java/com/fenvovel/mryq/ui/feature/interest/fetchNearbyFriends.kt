/*
 * Fetches friend recommendations for the page held in currentNearbyPendFriendPage, three per
 * request, through interestApiService, returning the raw API response.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.api.interest.FriendRecommendResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun InterestViewModel.fetchNearbyFriends(): ApiResponse<FriendRecommendResponse> {
    return interestApiService.getFriendRecommend(
        page = currentNearbyFriendPage,
        limit = 3  // 每页显示3个
    )
}
