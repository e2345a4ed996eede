/*
 * Fetches one later page of the combined following feed, using followingPageSize as the page
 * length.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ProgramListResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun VideoFeedViewModel.loadMoreFollowingResult(nextPage: Int): ApiResponse<ProgramListResponse> =
    api.getCombinedFollowing(nextPage, followingPageSize)
