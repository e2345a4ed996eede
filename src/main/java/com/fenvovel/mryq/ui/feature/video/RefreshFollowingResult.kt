/*
 * Reloads the following feed from page 1, with the same followingPageSize that later page loads
 * use.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ProgramListResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun VideoFeedViewModel.refreshFollowingResult(): ApiResponse<ProgramListResponse> =
    api.getCombinedFollowing(1, followingPageSize)
