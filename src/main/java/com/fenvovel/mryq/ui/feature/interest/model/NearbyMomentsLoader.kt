/*
 * Fetches one page of nearby moments for the given coordinates, reading the page number and page
 * size from the view model only when invoked.
 */
package com.fenvovel.mryq.ui.feature.interest.model

import com.fenvovel.mryq.api.content.UserFeedResponse
import com.fenvovel.mryq.network.ApiResponse

internal class NearbyMomentsLoader(
    private val model: FriendViewModel,
    private val lat: String,
    private val lng: String
) {
    suspend operator fun invoke(): ApiResponse<UserFeedResponse> {
        return model.contentApiService.getNearbyMoments(
            model.currentFeedPage,
            model.feedPageSize,
            lat,
            lng
        )
    }
}
