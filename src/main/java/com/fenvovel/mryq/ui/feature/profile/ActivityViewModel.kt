/*
 * Keeps a paged list of the user's activities for a Compose screen, with the busy flags and toast
 * messages for leaving, cancelling and deleting activities. refresh reloads page one under the
 * current filter and replaces the list. loadMore appends the next page and is cancelled by
 * refresh, so an old page cannot land on a new list. Each of the three actions sets its own flag,
 * calls the repository and posts a ToastEvent, then reloads the list on success. The screen clears
 * a shown toast through consumeToastEvent.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.ActivityListData
import com.fenvovel.mryq.network.NetworkResult

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActivityViewModel : ViewModel() {

    private val repository = ActivityRemoteRepository()

    var activities by mutableStateOf<List<ActivityItem>>(emptyList())
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    var refreshError by mutableStateOf<String?>(null)
        private set

    var isLoadingMore by mutableStateOf(false)
        private set

    var hasMore by mutableStateOf(true)
        private set

    var currentFilter by mutableStateOf<String?>(null)
        private set

    /**
     * Last page merged into activities. refresh resets it to 1, and loadMore advances it only when
     * a non-empty page arrives.
     */
    var currentPage by mutableStateOf(1)

    private val pageSize = 10

    private var loadMoreJob: Job? = null

    var isCancellingRegistration by mutableStateOf(false)
        private set

    // The activity whose registration is being cancelled, so only its card shows the busy state.
    var submittingActivityId by mutableStateOf<String?>(null)
        private set

    /**
     * Reflects only the registration-cancel flag, not the cancel-activity or delete flags.
     */
    val isSubmitting: Boolean get() = isCancellingRegistration

    var isCancellingActivity by mutableStateOf(false)
        private set

    var isDeletingActivity by mutableStateOf(false)
        private set

    var toastEvent by mutableStateOf<ToastEvent?>(null)
        private set

    data class ToastEvent(
        val message: String,
        val isSuccess: Boolean
    )

    /**
     * The first load runs with a null filter, which sends no status filter.
     */
    init {
        refresh()
    }

    fun setFilter(filter: String?) {
        if (currentFilter != filter) {
            currentFilter = filter
            refresh()
        }
    }

    fun refresh() {
        if (isRefreshing) return
        // A page still loading for the old list is dropped, so it is not appended to the new one.
        loadMoreJob?.cancel()
        isLoadingMore = false
        viewModelScope.launch {
            isRefreshing = true
            // Snapshot of the filter this request uses, compared after the request to detect a
            // change made by setFilter while it ran.
            val requestedFilter = currentFilter
            currentPage = 1
            refreshError = null
            
            // "all" is sent as a null status, so the repository gets no status filter.
            val statusFilter = if (requestedFilter == "all") null else requestedFilter
            
            when (val result = repository.getMyActivities(statusFilter, currentPage, pageSize)) {
                is NetworkResult.Success -> {
                    val data = result.data
                    val list = data?.list ?: emptyList()
                    activities = list.filterNotNull()
                    // For example, 10 items with a total of 25 gives true. A null data gives a
                    // total of 0 and so false.
                    hasMore = activities.size < (data?.total ?: 0)
                }
                is NetworkResult.Error -> {
                    Log.e("ActivityViewModel", "请求活动失败", result.exception)
                    refreshError = result.exception.message
                    activities = emptyList()
                    hasMore = false
                }
            }
            
            // isRefreshing stays true for another 500 ms after the response, and loadMore and
            // refresh calls during this time are ignored.
            delay(500)
            isRefreshing = false
            // Reloads once more if the filter changed while this request was in flight, so the
            // list matches the latest filter.
            if (currentFilter != requestedFilter) refresh()
        }
    }

    fun loadMore() {
        // Stops overlapping page loads, loading during a refresh, and loading past the last page.
        if (isLoadingMore || isRefreshing || !hasMore) return
        
        loadMoreJob = viewModelScope.launch {
            isLoadingMore = true
            
            val nextPage = currentPage + 1
            val statusFilter = if (currentFilter == "all") null else currentFilter
            
            when (val result = repository.getMyActivities(statusFilter, nextPage, pageSize)) {
                is NetworkResult.Success -> {
                    val data = result.data
                    // A success with null data changes nothing but the loading flag.
                    if (data != null) {
                        val list = data.list ?: emptyList()
                        val validList = list.filterNotNull()
                        
                        // An empty page ends paging even if the total says more remain. For
                        // example, 20 loaded of 25, then page 3 brings 5, and 25 < 25 gives false.
                        if (validList.isNotEmpty()) {
                            activities = activities + validList
                            currentPage = nextPage
                            hasMore = activities.size < data.total
                        } else {
                            hasMore = false
                        }
                    }
                }
                is NetworkResult.Error -> {
                    // On failure, currentPage and hasMore stay as they were, so the next loadMore
                    // asks for the same page again.
                    Log.e("ActivityViewModel", "加载更多失败", result.exception)
                }
            }
            
            isLoadingMore = false
        }
    }

    fun consumeToastEvent() {
        toastEvent = null
    }

    fun cancelRegistration(activityId: String) {
        if (isCancellingRegistration) return
        
        viewModelScope.launch {
            isCancellingRegistration = true
            submittingActivityId = activityId
            
            when (val result = repository.cancelActivityRegistration(activityId)) {
                is NetworkResult.Success -> {
                    toastEvent = ToastEvent("退出成功", true)
                    // refresh starts its own coroutine, so the busy flag below is cleared before
                    // the reload finishes.
                    refresh()
                }
                is NetworkResult.Error -> {
                    toastEvent = ToastEvent("退出失败", false)
                }
            }
            
            isCancellingRegistration = false
        }
    }

    fun cancelActivity(activityId: String) {
        if (isCancellingActivity) return
        
        viewModelScope.launch {
            isCancellingActivity = true
            
            when (val result = repository.cancelActivity(activityId)) {
                is NetworkResult.Success -> {
                    toastEvent = ToastEvent("取消成功", true)
                    // The same pattern as cancelRegistration, guarded by its own flag, so
                    // different kinds of action can run at the same time.
                    refresh()
                }
                is NetworkResult.Error -> {
                    toastEvent = ToastEvent("取消失败", false)
                }
            }
            
            isCancellingActivity = false
        }
    }

    fun deleteActivity(activityId: String) {
        if (isDeletingActivity) return
        
        viewModelScope.launch {
            isDeletingActivity = true
            
            when (val result = repository.deleteActivity(activityId)) {
                is NetworkResult.Success -> {
                    toastEvent = ToastEvent("删除成功", true)
                    // The list is reloaded from page one instead of removing the item locally.
                    refresh()
                }
                is NetworkResult.Error -> {
                    toastEvent = ToastEvent("删除失败", false)
                }
            }
            
            isDeletingActivity = false
        }
    }
}
