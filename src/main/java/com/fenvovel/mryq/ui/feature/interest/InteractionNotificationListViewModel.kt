/*
 * Backs a paged list of like, comment and reply notifications, optionally filtered by a
 * notification type and headed by a pinned item, with state the UI observes through Compose. bind
 * sets the filter and pinned item and triggers refresh, which reloads page 1; loadMore then
 * appends pages from currentPage onward. refreshGeneration is shared between the two, so a page
 * requested before a newer refresh began is dropped. Raw notifications become list items through
 * mapNotifications, and hasMore is derived from the raw page size.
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
import com.fenvovel.mryq.ui.feature.FriendsCircle.mergeInteractionNotifications
import kotlinx.coroutines.launch

class InteractionNotificationListViewModel : ViewModel() {
    private val repository = NotificationRemoteRepository()
    /**
     * Passed to the server as the type filter and to each item mapping as forcedType, so changing
     * it changes both the request and how items are classified.
     */
    private var notificationType: String? = null
    private var pinnedItem: FriendsCircleInteractionItem? = null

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

    var currentPage by mutableIntStateOf(1)
        private set

    var hasMore by mutableStateOf(true)
        private set

    /**
     * Incremented by every refresh; loadMore compares it before and after its request to detect an
     * intervening refresh.
     */
    private var refreshGeneration = 0

    fun bind(
        notificationType: String?,
        pinned: FriendsCircleInteractionItem?
    ) {
        val typeChanged = this.notificationType != notificationType
        // Pinned items are compared by id only, so a new object with the same id does not count as
        // a change.
        val pinnedChanged = this.pinnedItem?.id != pinned?.id

        this.notificationType = notificationType
        this.pinnedItem = pinned

        // Skip reloading when nothing changed and data is already present
        if (typeChanged || pinnedChanged || interactions.isEmpty()) {
            refresh(showPullIndicator = false)
        }
    }

    fun refresh(showPullIndicator: Boolean = true) {
        // Only one refresh runs at a time; a call made while either indicator is set is ignored
        // rather than queued.
        if (isRefreshing || isInitialLoading) return

        viewModelScope.launch {
            if (showPullIndicator) {
                isRefreshing = true
            } else {
                isInitialLoading = true
            }
            // Bumped after the guard but before the request, so any loadMore already in flight
            // sees a different value when it finishes.
            refreshGeneration += 1
            // Paging is reset before the request and restored if the refresh fails, so the old
            // list keeps its paging state.
            val previousPage = currentPage
            val previousHasMore = hasMore
            currentPage = 1
            hasMore = true
            errorMessage = null

            try {
                when (val result = repository.getNotificationList(page = 1, pageSize = PAGE_SIZE, type = notificationType)) {
                    is NetworkResult.Success -> {
                        val mapped = mapNotifications(result.data.list)
                        interactions = mergeInteractionNotifications(mapped, pinnedItem, isFirstPage = true)
                        // Counts items the server returned, before unsupported types are dropped
                        // and duplicates removed.
                        hasMore = (result.data.list?.size ?: 0) >= PAGE_SIZE
                        // Page 1 has just been consumed, so the next loadMore asks for page 2.
                        currentPage = 2
                    }
                    is NetworkResult.Error -> {
                        currentPage = previousPage
                        hasMore = previousHasMore
                        // The exception message is preferred, with a fixed fallback message when
                        // it has none.
                        errorMessage = result.exception.message ?: "加载失败，请稍后重试"
                        Log.e(TAG, "refresh failed", result.exception)
                    }
                }
            } catch (e: Exception) {
                currentPage = previousPage
                hasMore = previousHasMore
                errorMessage = e.message ?: "加载失败，请稍后重试"
                Log.e(TAG, "refresh failed", e)
            } finally {
                isRefreshing = false
                isInitialLoading = false
            }
        }
    }

    fun loadMore() {
        // Paging stops once hasMore is false; only a refresh sets it back to true.
        if (isLoadingMore || isRefreshing || !hasMore) return

        viewModelScope.launch {
            isLoadingMore = true
            errorMessage = null
            // Captured before the request so a refresh that completes during the request can be
            // detected afterwards.
            val generation = refreshGeneration

            try {
                when (val result = repository.getNotificationList(page = currentPage, pageSize = PAGE_SIZE, type = notificationType)) {
                    is NetworkResult.Success -> {
                        // A page requested before a newer refresh started is discarded.
                        if (generation != refreshGeneration) return@launch
                        val mapped = mapNotifications(result.data.list)
                        // Duplicate removal in mapNotifications works within one page, so ids
                        // already shown are skipped here.
                        val existingIds = interactions.map { it.id }.toSet()
                        interactions = interactions + mapped.filterNot { it.id in existingIds }
                        // With PAGE_SIZE 20, a raw page of 20 keeps paging on even if every item
                        // was dropped or deduplicated; a page of 19 ends it.
                        hasMore = (result.data.list?.size ?: 0) >= PAGE_SIZE
                        currentPage += 1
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
                // Also runs after the early return@launch, so a discarded page still clears the
                // loading flag.
                isLoadingMore = false
            }
        }
    }

    private fun mapNotifications(
        notifications: List<NotificationItem>?
    ): List<FriendsCircleInteractionItem> {
        // A null list is treated as empty, and items whose type maps to no interaction are removed
        // by mapNotNull.
        val mapped = (notifications ?: emptyList())
            .mapNotNull { it.toInteractionItem(forcedType = notificationType) }

        // The first item with a given id is kept and later ones are dropped.
        return mapped.distinctBy { it.id }
    }

    companion object {
        private const val TAG = "InteractionNotificationListVM"
        private const val PAGE_SIZE = 20
    }
}
