/*
 * Fetches one page of programs, picking the created or the joined endpoint from the currently
 * selected tab.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramListResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun loadMorePrograms(
    api: ContentApiService,
    next: Int,
    limit: Int,
    selectedTab: MutableState<Int>,
): ApiResponse<ProgramListResponse> {
    // Only tab value 0 means created programs, and every other tab value goes to the joined
    // endpoint.
    return if (selectedTab.value == 0) {
        api.getMyCreatedSpringFestivalPrograms(page = next, limit = limit)
    } else {
        api.getMyJoinedSpringFestivalPrograms(page = next, limit = limit)
    }
}
