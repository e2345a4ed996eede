/*
 * Holds Compose state for a paged list of interaction notifications fetched from
 * NotificationRemoteRepository, 20 per page. refresh resets to page 1 and replaces the list, while
 * loadMore goes through loadNotifications to append the page in currentPage and then advance it.
 * Both paths convert items with mapNotifications and set hasMore from whether a full page came
 * back. Loading flags stop calls from overlapping, and refreshGeneration lets a refresh invalidate
 * a page request still in flight. An Error result or a thrown exception becomes errorMessage and
 * is logged.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.notification.NotificationItem
import com.fenvovel.mryq.data.repository.NotificationRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.FriendsCircle.FriendsCircleInteractionItem
import kotlinx.coroutines.launch

class InteractionNotificationViewModel : ViewModel() {
    private val repository = NotificationRemoteRepository()

    var interactions by mutableStateOf<List<FriendsCircleInteractionItem>>(emptyList())
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    var isInitialLoading by mutableStateOf(false)
        private set

    var isLoadingMore by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Number of the next page to request: 2 after a successful refresh, then 3, and so on.
     */
    var currentPage by mutableIntStateOf(1)
        private set

    // 是否还有更多记录可供加载。
    var hasMore by mutableStateOf(true)
        private set

    // Bumped by each refresh so a page request started before it is discarded.
    private var refreshGeneration = 0

    fun loadInitial() {
        // Runs only when nothing is shown and no load is running, and it uses the initial-loading
        // flag instead of the pull indicator.
        if (interactions.isEmpty() && !isRefreshing && !isInitialLoading) {
            refresh(showPullIndicator = false)
        }
    }

    fun loadMore() {
        // Before any page has loaded, this does nothing, so the first page comes only from refresh
        // or loadInitial.
        if (currentPage <= 1 && interactions.isEmpty()) return
        loadNotifications()
    }

    fun refresh(showPullIndicator: Boolean = true) {
        if (isRefreshing || isInitialLoading) return
        refreshGeneration++
        viewModelScope.launch {
            if (showPullIndicator) {
                isRefreshing = true
            } else {
                isInitialLoading = true
            }
            currentPage = 1
            hasMore = true
            errorMessage = null
            try {
                when (val result = repository.getNotificationList(page = 1, pageSize = 20)) {
                    is NetworkResult.Success -> {
                        val notifications = mapNotifications(result.data.list)
                        interactions = notifications
                        // Counts the raw list before mapping drops or merges items, so 20 raw
                        // items keep hasMore true even if fewer survive, while 13 set it false.
                        hasMore = result.data.list.orEmpty().size >= 20
                        currentPage = 2
                    }
                    is NetworkResult.Error -> {
                        errorMessage = result.exception.message ?: "加载失败，请稍后重试"
                        Log.e(TAG, "refresh failed", result.exception)
                    }
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "加载失败，请稍后重试"
                Log.e(TAG, "refresh failed", e)
            } finally {
                isRefreshing = false
                isInitialLoading = false
            }
        }
    }

    private fun loadNotifications() {
        if (isLoadingMore || isRefreshing || !hasMore) return
        val generation = refreshGeneration
        viewModelScope.launch {
            isLoadingMore = true
            errorMessage = null
            try {
                val result = repository.getNotificationList(page = currentPage, pageSize = 20)
                // A refresh started during the request changed the generation, so this stale page
                // is dropped; finally still clears isLoadingMore.
                if (generation != refreshGeneration) return@launch
                when (result) {
                    is NetworkResult.Success -> {
                        val notifications = mapNotifications(result.data.list)
                        // Page 1 replaces the list, and any later page is appended to what is
                        // already shown.
                        interactions = if (currentPage == 1) {
                            notifications
                        } else {
                            interactions + notifications
                        }
                        hasMore = result.data.list.orEmpty().size >= 20
                        currentPage++
                    }
                    is NetworkResult.Error -> {
                        errorMessage = result.exception.message ?: "加载失败，请稍后重试"
                        Log.e(TAG, "loadMore failed", result.exception)
                    }
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "加载失败，请稍后重试"
                Log.e(TAG, "loadMore failed", e)
            } finally {
                isLoadingMore = false
            }
        }
    }

    /**
     * Items whose conversion returns null are skipped, and distinctBy keeps the first item for
     * each id, but only within this one page.
     */
    private fun mapNotifications(raw: List<NotificationItem>?): List<FriendsCircleInteractionItem> {
        return raw.orEmpty()
            .mapNotNull { it.toInteractionItem() }
            .distinctBy { it.id }
    }

    companion object {
        private const val TAG = "InteractionNotificationVM"
    }
}
