/*
 * Refetches Spring Festival programs for the view model's currentPage rather than page 1, passing
 * pageSize and the caller's seed.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ProgramListResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun VideoFeedViewModel.refreshSpringFestivalResult(currentSeed: String): ApiResponse<ProgramListResponse> =
    api.getSpringFestivalProgramsRandom(currentPage, pageSize, currentSeed)
