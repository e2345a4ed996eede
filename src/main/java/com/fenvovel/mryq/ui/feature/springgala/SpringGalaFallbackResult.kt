package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramListResponse
import com.fenvovel.mryq.network.ApiResponse

/**
 * Each call asks for page 1 only, at most 50 programs; later pages are never requested here.
 */
internal class SpringGalaFallbackResult(
    private val api: ContentApiService,
) {
    // Only the first filter is passed explicitly; the other filters keep their defaults.
    suspend operator fun invoke(): ApiResponse<ProgramListResponse> =
        api.getSpringFestivalPrograms(null, page = 1, pageSize = 50)
}
