/*
 * Passes the invite code request straight to the user API and returns the raw ApiResponse, with no
 * error handling.
 */
package com.fenvovel.mryq.ui.feature.profile

import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.model.InviteCodeResponse
import com.fenvovel.mryq.network.ApiResponse

/** 获取当前用户自己的邀请码 */
internal class InviteCodeFetch(
    private val userApi: UserApiService,
) {
    suspend operator fun invoke(): ApiResponse<InviteCodeResponse> = userApi.getInviteCode()
}
