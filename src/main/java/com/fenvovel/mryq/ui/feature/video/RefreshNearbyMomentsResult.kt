/*
 * Reloads nearby moments from page 1 for the given coordinates, with the same nearbyPageSize as
 * later loads.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.UserFeedResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun VideoFeedViewModel.refreshNearbyMomentsResult(lat: String, lng: String): ApiResponse<UserFeedResponse> =
    api.getNearbyMoments(1, nearbyPageSize, lat, lng)
