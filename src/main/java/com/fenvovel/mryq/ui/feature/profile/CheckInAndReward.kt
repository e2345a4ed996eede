/*
 * Performs a check-in request on the IO dispatcher and writes the outcome into shared Compose
 * state. On success, points come from the server total or the local sum, then refreshRecords
 * reloads the records and streak values. isLoading is cleared after either outcome.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.user.CheckinRecordItem
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkInAndReward(
    context: Context,
    userApiService: UserApiService,
    currentPoints: MutableState<Int>,
    coroutineScope: CoroutineScope,
    today: String,
    loadingRecords: MutableState<Boolean>,
    signInRecords: MutableState<List<CheckinRecordItem>>,
    consecutiveDays: MutableState<Int>,
    totalDays: MutableState<Int>,
    hasSignedInToday: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // withContext returns to the caller's context, so state writes and toasts happen back there.
    when (val result = withContext(Dispatchers.IO) {
        checkInRequest(userApiService)
    }) {
        is NetworkResult.Success -> {
            val response = result.data
            // A missing reward counts as 0; for example, 50 local points plus a reward of 10 give
            // 60 when no total is returned.
            val reward = response.reward_points ?: 0
            // Without a total from the server, add the reward to the local value
            currentPoints.value =
                response.current_points ?: (currentPoints.value + reward)
            refreshRecords(
                coroutineScope, today, context, loadingRecords, userApiService,
                signInRecords, consecutiveDays, totalDays, hasSignedInToday
            )
            CustomToast.success(context, "签到成功")
        }
        is NetworkResult.Error -> {
            CustomToast.failure(context, result.exception.message ?: "网络错误，请稍后重试")
        }
    }
    // This runs after both branches, so the loading flag clears on success and on error.
    isLoading.value = false
}
