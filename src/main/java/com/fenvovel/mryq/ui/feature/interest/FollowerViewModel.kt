/*
 * Keeps a paged follower list as Compose state and lets the screen follow back or unfollow entries
 * in it. refresh fetches page 1 with size 10 and replaces the list, while loadFollowers fetches
 * the page at currentPage, appends it and advances the page; both stop paging once a page comes
 * back short. A counter that refresh bumps lets an in-flight append discard its page. Follow
 * actions mark a user id as busy for the length of the request, flip that entry's isMutual flag on
 * success and report through the caller's callback.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.launch

class FollowerViewModel : ViewModel() {

    private val repository = SocialRemoteRepository()

    var followers by mutableStateOf<List<FollowerItem>>(emptyList())
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    var isLoadingMore by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * The next page that loadFollowers will request. A successful refresh sets it to 2; a failed
     * request leaves it unchanged, so the same page is asked for again.
     */
    var currentPage by mutableStateOf(1)
        private set

    var hasMore by mutableStateOf(true)
        private set

    /**
     * Each change assigns a new set instead of mutating the old one, so Compose state readers see
     * the update.
     */
    var busyUserIds by mutableStateOf(setOf<String>())
        private set

    /**
     * Plain counter, not Compose state; it only tags launched page loads so stale results can be
     * recognised.
     */
    private var refreshGeneration = 0

    /**
     * Ids are trimmed here as in the follow actions, so the same id adds and removes one entry;
     * blank ids are ignored.
     */
    private fun setBusy(userId: String, busy: Boolean) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        busyUserIds = if (busy) {
            busyUserIds + normalizedUserId
        } else {
            busyUserIds - normalizedUserId
        }
    }

    /**
     * Refreshes only while the list is empty, so calling it again with data already loaded does
     * nothing.
     */
    fun loadInitial() {
        if (followers.isEmpty()) {
            refresh()
        }
    }

    /**
     * With an empty list still on page 1 nothing has loaded yet, so the first fetch is left to
     * refresh rather than issued here.
     */
    fun loadMore() {
        if (currentPage > 1 || followers.isNotEmpty()) {
            loadFollowers()
        }
    }

    fun loadFollowers() {
        // Only one list request runs at a time, and paging stops once hasMore is false.
        if (isLoadingMore || isRefreshing || !hasMore) return
        val generation = refreshGeneration
        viewModelScope.launch {
            isLoadingMore = true
            errorMessage = null
            try {
                when (val result = repository.getFollowers(currentPage, 10)) {
                    is NetworkResult.Success -> {
                        // A page that was requested before a refresh started is dropped.
                        if (generation != refreshGeneration) return@launch
                        val newItems = result.data.list.map {
                            FollowerItem(
                                it.user_id,
                                it.avatar,
                                it.nickname,
                                0,
                                "",
                                "",
                                "",
                                it.followed_at,
                                it.is_following == true
                            )
                        }
                        // If a failed refresh left currentPage at 1, this page replaces the list
                        // instead of being appended after it.
                        followers = if (currentPage == 1) newItems else followers + newItems
                        // A full page of 10 means more may follow; a page of 7 sets hasMore to
                        // false and later loads return early.
                        hasMore = newItems.size >= 10
                        currentPage++
                    }
                    is NetworkResult.Error -> {
                        errorMessage = "网络错误，请稍后重试"
                        Log.e("FollowerViewModel", "获取粉丝列表异常", result.exception)
                    }
                }
            } catch (e: Exception) {
                errorMessage = "网络错误，请稍后重试"
                Log.e("FollowerViewModel", "获取粉丝列表异常", e)
            } finally {
                isLoadingMore = false
            }
        }
    }

    fun refresh() {
        if (isRefreshing) return
        // Bumped before the coroutine starts, so an append already in flight sees a different
        // generation when its result arrives and drops it.
        refreshGeneration++
        viewModelScope.launch {
            isRefreshing = true
            currentPage = 1
            hasMore = true
            errorMessage = null
            try {
                when (val result = repository.getFollowers(1, 10)) {
                    is NetworkResult.Success -> {
                        val items = result.data.list.map {
                            FollowerItem(
                                it.user_id,
                                it.avatar,
                                it.nickname,
                                0,
                                "",
                                "",
                                "",
                                it.followed_at,
                                it.is_following == true
                            )
                        }
                        followers = items
                        hasMore = items.size >= 10
                        // Page 1 is now loaded, so the next loadFollowers asks for page 2.
                        currentPage = 2
                    }
                    is NetworkResult.Error -> {
                        // The current list is kept on failure; only the message is set.
                        errorMessage = "网络错误，请稍后重试"
                        Log.e("FollowerViewModel", "获取粉丝列表异常", result.exception)
                    }
                }
            } catch (e: Exception) {
                errorMessage = "网络错误，请稍后重试"
                Log.e("FollowerViewModel", "获取粉丝列表异常", e)
            } finally {
                isRefreshing = false
            }
        }
    }

    fun followBack(userId: String, onResult: (Boolean, String) -> Unit) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            onResult(false, "用户信息缺失")
            return
        }
        // A repeated tap while a request for this user is running returns without calling
        // onResult.
        if (busyUserIds.contains(normalizedUserId)) return
        setBusy(normalizedUserId, true)
        viewModelScope.launch {
            try {
                when (val result = repository.followUser(normalizedUserId)) {
                    is NetworkResult.Success -> {
                        // Only entries whose id matches the trimmed id change; the entry's
                        // isMutual flag now reads true.
                        followers = followers.map {
                            if (it.id == normalizedUserId) it.copy(isMutual = true) else it
                        }
                        onResult(true, "关注成功")
                    }
                    is NetworkResult.Error -> {
                        // Prefers the exception's own message, falling back to a generic text when
                        // it has none.
                        onResult(false, result.exception.message ?: "关注失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                Log.e("FollowerViewModel", "followBack failed", e)
                onResult(false, e.message ?: "关注失败，请稍后重试")
            } finally {
                // Cleared in finally so the user can be acted on again after success, error or a
                // thrown exception.
                setBusy(normalizedUserId, false)
            }
        }
    }

    fun unfollow(userId: String, onResult: (Boolean, String) -> Unit) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            onResult(false, "用户信息缺失")
            return
        }
        // Shares the busy set with followBack, so a follow and an unfollow for the same user
        // cannot overlap.
        if (busyUserIds.contains(normalizedUserId)) return
        setBusy(normalizedUserId, true)
        viewModelScope.launch {
            try {
                when (val result = repository.unfollowUser(normalizedUserId)) {
                    is NetworkResult.Success -> {
                        followers = followers.map {
                            // Mirrors followBack: the matching entry's isMutual becomes false
                            // while the rest of the list stays as it was.
                            if (it.id == normalizedUserId) it.copy(isMutual = false) else it
                        }
                        onResult(true, "取消关注成功")
                    }
                    is NetworkResult.Error -> {
                        onResult(false, result.exception.message ?: "取消关注失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                Log.e("FollowerViewModel", "unfollow failed", e)
                onResult(false, e.message ?: "取消关注失败，请稍后重试")
            } finally {
                setBusy(normalizedUserId, false)
            }
        }
    }
}
