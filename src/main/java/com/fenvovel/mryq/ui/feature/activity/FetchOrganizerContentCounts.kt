/*
 * Forwards an organizer id to the user API's content counts request, suspending until it returns,
 * and passes back its ApiResponse as is.
 */
package com.fenvovel.mryq.ui.feature.activity

import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.api.user.UserContentCountsResponse
import com.fenvovel.mryq.network.ApiResponse

private suspend fun fetchOrganizerContentCounts(
    userApi: UserApiService,
    organizerId: String
): ApiResponse<UserContentCountsResponse> = userApi.getUserContentCounts(organizerId)
