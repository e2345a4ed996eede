/*
 * Thin suspend wrapper that returns the target user's summary response from UserApiService
 * unchanged, with no error handling.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.model.UserSummaryResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun fetchUserSummary(
    userApi: UserApiService,
    targetUserId: String,
): ApiResponse<UserSummaryResponse> = userApi.getUserSummary(targetUserId)
