/*
 * Reads one page of the user's Spring Festival programs, using usesCreatedApi to choose between
 * two endpoints that both take the same page and pageSize.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.ProgramListResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun VideoFeedViewModel.readMySpringGalaProgramsPageResult(usesCreatedApi: Boolean, page: Int): ApiResponse<ProgramListResponse> =
    if (usesCreatedApi) {
        api.getMyCreatedSpringFestivalPrograms(page, pageSize)
    } else {
        api.getUserSpringFestivalPrograms(page, pageSize)
    }
