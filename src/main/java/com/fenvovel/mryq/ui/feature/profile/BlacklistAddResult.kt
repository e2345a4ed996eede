/*
 * Sends a blacklist request for the given user id and returns the API response as it stands.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.user.BlacklistAddRequest
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun blacklistAddResult(
    userApi: UserApiService,
    userId: String,
): ApiResponse<*> {
    return userApi.addToBlacklist(BlacklistAddRequest(userId))
}
