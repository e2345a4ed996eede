/*
 * Thin suspend wrapper that returns the target user's social stats response from UserApiService
 * unchanged, with no error handling.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.model.UserSocialStatsResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun fetchUserSocialStats(
    userApi: UserApiService,
    targetUserId: String,
): ApiResponse<UserSocialStatsResponse> = userApi.getUserSocialStats(targetUserId)
