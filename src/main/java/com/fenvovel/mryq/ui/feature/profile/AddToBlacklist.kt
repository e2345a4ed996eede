/*
 * Sends a blacklist request for one user and reports the result in Compose state and a toast. On
 * success it also hides the blacklist sheet and navigates back.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.user.BlacklistAddRequest
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCallUnit
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun addToBlacklist(
    context: Context,
    onBack: () -> Unit,
    isAddingToBlacklist: MutableState<Boolean>,
    userApi: UserApiService,
    targetUserId: String,
    showBlacklistSheet: MutableState<Boolean>,
) {
    // Set to true before the request, and set back to false after either branch so the UI can
    // leave its busy state.
    isAddingToBlacklist.value = true
    when (safeApiCallUnit { userApi.addToBlacklist(BlacklistAddRequest(targetUserId)) }) {
        is NetworkResult.Success -> {
            showBlacklistSheet.value = false
            CustomToast.success(context, "已加入黑名单")
            onBack()
        }
        is NetworkResult.Error -> {
            CustomToast.failure(context, "加入黑名单失败，请稍后重试")
        }
    }
    isAddingToBlacklist.value = false
}
