/*
 * Pages the owner's activities from GroupRemoteRepository into Compose state that a screen
 * observes. refresh restarts at page 1 and replaces the list, while loadMore requests currentPage
 * + 1 and appends to it. Both run in viewModelScope, and each is guarded by its own busy flag.
 * hasMore compares the loaded count with the server total and gates loadMore.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.GroupRemoteRepository
import com.fenvovel.mryq.model.InterestActivityItem
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.launch

/**
 * 感兴趣的活动 ViewModel（发起人视角）
 *
 * 持有活动列表、刷新 / 加载更多状态及错误信息。
 * 通过 [GroupRemoteRepository.getOwnerActivities] 获取活动数据。
 */
class InterestViewModel : ViewModel() {
    private val repository = GroupRemoteRepository()

    var activities by mutableStateOf<List<InterestActivityItem>>(emptyList())
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    /** 刷新时的错误信息，非 null 表示最近一次刷新失败 */
    var refreshError by mutableStateOf<String?>(null)
        private set

    var isLoadingMore by mutableStateOf(false)
        private set

    /** 是否还有更多数据可以加载 */
    var hasMore by mutableStateOf(true)
        private set

    var currentPage by mutableStateOf(1)
    private val pageSize = 10

    fun refresh() {
        // Ignores calls while a refresh is already in flight.
        if (isRefreshing) return
        viewModelScope.launch {
            isRefreshing = true
            currentPage = 1
            refreshError = null
            // A Success with null data leaves the list and hasMore unchanged. Only an Error sets
            // refreshError.
            when (val result = repository.getOwnerActivities(page = currentPage, size = pageSize)) {
                is NetworkResult.Success -> {
                    result.data?.let { pageData ->
                        activities = pageData.list?.filterNotNull() ?: emptyList()
                        // E.g. with 10 items loaded, a total of 25 gives true and a total of 10
                        // gives false.
                        hasMore = activities.size < pageData.total
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("InterestViewModel", "请求活动失败", result.exception)
                    refreshError = result.exception.message
                }
            }
            isRefreshing = false
        }
    }

    fun loadMore() {
        // Skips the call while a page is loading, or once the total was reached or an empty page
        // came back.
        if (isLoadingMore || !hasMore) return
        viewModelScope.launch {
            isLoadingMore = true
            val nextPage = currentPage + 1
            when (val result = repository.getOwnerActivities(page = nextPage, size = pageSize)) {
                is NetworkResult.Success -> {
                    result.data?.let { pageData ->
                        val newItems = pageData.list?.filterNotNull() ?: emptyList()
                        if (newItems.isNotEmpty()) {
                            activities = activities + newItems
                            // The page advances only on non-empty results, so after an Error the
                            // next call requests the same page again.
                            currentPage = nextPage
                            hasMore = activities.size < pageData.total
                        } else {
                            // An empty page ends paging even if the total claims more.
                            hasMore = false
                        }
                    }
                }
                is NetworkResult.Error -> {
                    // Failures are only logged. No error state is exposed, and the list stays as
                    // it was.
                    Log.e("InterestViewModel", "加载更多失败", result.exception)
                }
            }
            isLoadingMore = false
        }
    }
}
