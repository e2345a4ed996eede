/*
 * Loads paged lists of received and sent friend requests from FriendRemoteRepository, converts
 * each backend record to a FriendRequestUiItem, and exposes everything as Compose state.
 * selectedTab decides which list, page counter and has-more flag refresh, loadMore and loadPage
 * read and write, so the other tab keeps its own paging. refresh cancels any running loadMore job,
 * and loadMore won't start while a refresh or another load is running. Accept and reject go
 * through handleRequestAction, which locks each request id in busyRequestIds and, on success,
 * removes that item from the received list.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.FriendRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.api.friend.FriendRequestItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 将后端 FriendRequestItem 转换为前端 FriendRequestUiItem
 * 各字段优先取 primary（去空白），为空时取 fallback（去空白）
 */
private fun FriendRequestItem.toUiItem(isReceived: Boolean): FriendRequestUiItem? {
    // request_id wins, and id is used when it is null or blank; a record with neither returns
    // null, so mapNotNull drops it.
    val reqId = request_id?.trim().orEmpty().ifBlank { id?.trim().orEmpty() }
    if (reqId.isBlank()) return null
    // For received requests the from_* fields come first and the to_* fields are the fallback; for
    // sent requests the order is reversed. For example, a received record with from_user_id "  "
    // and to_user_id "7" yields "7".
    val uid = if (isReceived) from_user_id?.trim().orEmpty().ifBlank { to_user_id?.trim().orEmpty() }
        else to_user_id?.trim().orEmpty().ifBlank { from_user_id?.trim().orEmpty() }
    val rawNick = if (isReceived) from_nickname?.trim().orEmpty().ifBlank { to_nickname?.trim().orEmpty() }
        else to_nickname?.trim().orEmpty().ifBlank { from_nickname?.trim().orEmpty() }
    val nick = if (rawNick.isBlank()) "趣友" else rawNick
    // Unlike the string fields above, the avatar is not trimmed or blank-checked; the fallback
    // applies only when the first value is null.
    val ava = if (isReceived) (from_avatar ?: to_avatar) else (to_avatar ?: from_avatar)
    // A null or whitespace-only message becomes null rather than an empty string.
    val msg = message?.trim().orEmpty().ifBlank { null }
    val created = created_at ?: ""
    val st = status?.trim().takeUnless { it.isNullOrBlank() }
    return FriendRequestUiItem(reqId, uid, nick, ava, msg, created, st)
}

class FriendRequestViewModel : ViewModel() {
    private val repository = FriendRemoteRepository()

    var selectedTab by mutableIntStateOf(0) // 0=收到的, 1=发出的
        private set
    var receivedRequests by mutableStateOf(listOf<FriendRequestUiItem>())
        private set
    var sentRequests by mutableStateOf(listOf<FriendRequestUiItem>())
        private set
    var isRefreshing by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    var receivedPage by mutableIntStateOf(1)
        private set
    var sentPage by mutableIntStateOf(1)
        private set
    var receivedHasMore by mutableStateOf(true)
        private set
    var sentHasMore by mutableStateOf(true)
        private set

    /**
     * Ids with an accept or reject call in flight. Each change assigns a new set, so Compose sees
     * a new value.
     */
    var busyRequestIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Kept so refresh can cancel an in-flight loadMore before it reloads page 1.
     */
    private var loadMoreJob: Job? = null

    private fun setBusy(requestId: String, busy: Boolean) {
        val trimmed = requestId.trim()
        if (trimmed.isBlank()) return
        busyRequestIds = if (busy) busyRequestIds + trimmed else busyRequestIds - trimmed
    }

    fun selectTab(tab: Int) {
        if (selectedTab == tab) return
        selectedTab = tab
        // Switching to a tab whose list is empty fetches its current page, which is 1 until that
        // tab has loaded something.
        if ((if (tab == 0) receivedRequests else sentRequests).isEmpty()) loadMore()
    }

    fun loadInitial() {
        if (receivedRequests.isEmpty() && sentRequests.isEmpty()) refresh()
    }

    fun refresh() {
        if (isRefreshing) return
        loadMoreJob?.cancel()
        viewModelScope.launch {
            isRefreshing = true; errorMessage = null
            try {
                // Only the selected tab's page and has-more flag are reset; the other tab's paging
                // is left as it was.
                if (selectedTab == 0) {
                    receivedPage = 1; receivedHasMore = true
                } else {
                    sentPage = 1; sentHasMore = true
                }
                loadPage(1, append = false)
            } finally { isRefreshing = false }
        }
    }

    fun loadMore() {
        if (isLoadingMore || isRefreshing) return
        val hasMore = if (selectedTab == 0) receivedHasMore else sentHasMore
        if (!hasMore) return

        loadMoreJob = viewModelScope.launch {
            isLoadingMore = true; errorMessage = null
            try {
                val nextPage = if (selectedTab == 0) receivedPage else sentPage
                // append is false when the page is 1, so a first load replaces the list instead of
                // adding to it.
                loadPage(nextPage, append = nextPage > 1)
            } finally { isLoadingMore = false }
        }
    }

    private suspend fun loadPage(page: Int, append: Boolean) {
        val isReceived = selectedTab == 0
        val result = if (isReceived) {
            repository.getReceivedFriendRequests(page, 20)
        } else {
            repository.getSentFriendRequests(page, 20)
        }
        when (result) {
            is NetworkResult.Success -> {
                val rawItems = (result.data.list ?: emptyList())
                val items = rawItems
                    .mapNotNull { it.toUiItem(isReceived) }
                if (isReceived) {
                    receivedRequests = if (append && page > 1) receivedRequests + items else items
                    // The full-page test counts raw records before invalid ones are dropped. For
                    // example, 20 raw records with 2 lacking ids give 18 items but still leave
                    // hasMore true.
                    receivedHasMore = rawItems.size >= 20
                    // The counter advances only when records arrived; after an empty page it stays
                    // put, and hasMore is already false.
                    receivedPage = if (rawItems.isNotEmpty()) page + 1 else page
                } else {
                    sentRequests = if (append && page > 1) sentRequests + items else items
                    sentHasMore = rawItems.size >= 20
                    sentPage = if (rawItems.isNotEmpty()) page + 1 else page
                }
            }
            is NetworkResult.Error -> {
                // On error both lists and page counters are left unchanged; only the message is
                // set.
                errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                android.util.Log.e("FriendRequestViewModel", "load friend requests failed", result.exception)
            }
        }
    }

    // 接受好友申请
    fun acceptRequest(requestId: String, onResult: (Boolean, String) -> Unit) =
        handleRequestAction(requestId, accept = true, onResult)

    // 拒绝好友申请
    fun rejectRequest(requestId: String, onResult: (Boolean, String) -> Unit) =
        handleRequestAction(requestId, accept = false, onResult)

    private fun handleRequestAction(requestId: String, accept: Boolean, onResult: (Boolean, String) -> Unit) {
        val trimmed = requestId.trim()
        if (trimmed.isBlank()) { onResult(false, "申请信息缺失"); return }
        // A repeat action on an id that is already busy is ignored, and onResult is not called.
        if (busyRequestIds.contains(trimmed)) return
        setBusy(trimmed, true)
        viewModelScope.launch {
            try {
                val result = if (accept) {
                    repository.acceptFriendRequest(trimmed)
                } else {
                    repository.rejectFriendRequest(trimmed)
                }
                when (result) {
                    is NetworkResult.Success -> {
                        // Only receivedRequests is filtered; sentRequests is not changed by accept
                        // or reject.
                        receivedRequests = receivedRequests.filterNot { it.requestId == trimmed }
                        onResult(true, if (accept) "已同意好友申请" else "已拒绝好友申请")
                    }
                    is NetworkResult.Error -> {
                        onResult(false, result.exception.message ?: "操作失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("FriendRequestViewModel", "handle request failed", e)
                // Exceptions thrown by the repository call are reported through onResult as a
                // failure.
                onResult(false, e.message ?: "操作失败，请稍后重试")
            } finally {
                // The busy mark is cleared in finally, so the id is released after success, error,
                // exception or cancellation.
                setBusy(trimmed, false)
            }
        }
    }
}
