/*
 * Fetches a later page of Spring Festival programs from the random endpoint, passing the caller's
 * seed with pageSize.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ProgramListResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun VideoFeedViewModel.loadMoreSpringFestivalResult(nextPage: Int, currentSeed: String): ApiResponse<ProgramListResponse> =
    api.getSpringFestivalProgramsRandom(nextPage, pageSize, currentSeed)
