/*
 * Fetches a later page of nearby moments for the given latitude and longitude strings, using
 * nearbyPageSize.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.UserFeedResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun VideoFeedViewModel.loadMoreNearbyMomentsResult(nextPage: Int, lat: String, lng: String): ApiResponse<UserFeedResponse> =
    api.getNearbyMoments(nextPage, nearbyPageSize, lat, lng)
