/*
 * Suspends while the user API fetches user info, passing null, and returns the wrapped response
 * unchanged.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.model.UserInfoResponse
import com.fenvovel.mryq.network.ApiResponse

internal suspend fun fetchUserInfo(api: UserApiService): ApiResponse<UserInfoResponse> {
  return api.getUserInfo(null)
}
