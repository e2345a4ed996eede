/*
 * Loads a user's social stats and the count of received friend requests, and exposes them as
 * Compose state that only this class writes. Creation triggers a refresh, which runs both requests
 * in one coroutine, logs failures and keeps earlier values when a request fails.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.data.repository.FriendRemoteRepository
import com.fenvovel.mryq.model.UserSocialStatsResponse
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.launch

class InterestMessageViewModel : ViewModel() {
    private val userApiService = NetworkManager.create(UserApiService::class.java)
    private val friendRepository = FriendRemoteRepository()

    /**
     * Stays null until the first successful stats fetch.
     */
    var socialStats by mutableStateOf<UserSocialStatsResponse?>(null)
        private set

    var friendRequestCount by mutableIntStateOf(0)
        private set

    var isLoading by mutableStateOf(false)
        private set

    init {
        refresh()
    }

    fun refresh() {
        // The requests run one after the other, so friend requests are fetched only once the stats
        // call has returned, whether it succeeded or not.
        viewModelScope.launch {
            isLoading = true
            Log.d("InterestMessageVM", "开始获取社交统计数据")
            val statsResult = safeApiCall { userApiService.getUserSocialStats() }
            when (statsResult) {
                is NetworkResult.Success -> {
                    Log.d("InterestMessageVM", "获取社交统计数据成功: ${statsResult.data}")
                    socialStats = statsResult.data
                }
                is NetworkResult.Error -> {
                    Log.e("InterestMessageVM", "获取社交统计数据失败", statsResult.exception)
                }
            }

            // Only the first page with one item is requested; the count comes from the total
            val requestResult = friendRepository.getReceivedFriendRequests(1, 1)
            when (requestResult) {
                is NetworkResult.Success -> {
                    // Prefers the server total, then the returned list's size, then zero; for
                    // example, a null total with a one-item list gives 1.
                    friendRequestCount = requestResult.data.total ?: requestResult.data.list?.size ?: 0
                }
                is NetworkResult.Error -> {
                    Log.e("InterestMessageVM", "获取好友申请数量失败", requestResult.exception)
                }
            }

            // Reached after both calls settle, so the flag covers the whole sequence.
            isLoading = false
        }
    }
}
