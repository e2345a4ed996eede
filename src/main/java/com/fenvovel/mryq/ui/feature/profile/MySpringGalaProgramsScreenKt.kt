/*
 * Picks one of two content API program-list requests from a Compose tab state and returns that
 * request's response as is.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramListResponse
import com.fenvovel.mryq.network.ApiResponse

// Loads the first page: created programs for tab 0, joined programs otherwise.
internal suspend fun fetchSpringGalaPrograms(
    api: ContentApiService,
    limit: Int,
    selectedTabState: MutableState<Int>
): ApiResponse<ProgramListResponse> {
    // The tab value is read once when the call starts, so switching tabs mid-request does not
    // change which list comes back.
    return if (selectedTabState.value == 0) {
        api.getMyCreatedSpringFestivalPrograms(page = 1, limit = limit)
    } else {
        api.getMyJoinedSpringFestivalPrograms(page = 1, limit = limit)
    }
}
