/*
 * Keeps a paged list of blocked users as Compose state for the profile UI. refresh reloads page 1
 * and replaces the list, loadMore appends the following pages, and removeFromBlacklist deletes one
 * user on the server and then drops that user from the list. Each call runs in viewModelScope and
 * reports failures through errorMessage or the callback. A generation counter makes sure that an
 * append started before a refresh cannot add old rows to the new list.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.user.BlacklistUserItem
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.network.safeApiCallUnit
import kotlinx.coroutines.launch

class BlacklistViewModel : ViewModel() {
    private val api = NetworkManager.create(UserApiService::class.java)

    var items by mutableStateOf<List<BlacklistItem>>(emptyList()); private set
    var isRefreshing by mutableStateOf(false); private set
    var isLoadingMore by mutableStateOf(false); private set
    var hasMore by mutableStateOf(true); private set
    var errorMessage by mutableStateOf<String?>(null); private set

    private var currentPage = 1
    private val pageSize = 20
    /**
     * Each refresh increments this counter. loadMore captures the value before it launches and
     * throws away its response if the value has changed in the meantime.
     */
    private var refreshGeneration = 0

    /**
     * Holds the ids whose removal is still in flight, so a repeated tap on the same user starts no
     * second request.
     */
    var removingUserIds by mutableStateOf<Set<String>>(emptySet()); private set

    fun loadInitial() {
        // Fetches only when the list is empty, so pages already loaded are kept when the screen
        // comes back.
        if (items.isEmpty()) refresh()
    }

    fun refresh() {
        if (isRefreshing) return
        viewModelScope.launch {
            isRefreshing = true
            refreshGeneration++
            currentPage = 1
            hasMore = true
            errorMessage = null
            try {
                when (val result = safeApiCall { api.getBlacklist(page = 1, limit = pageSize) }) {
                    is NetworkResult.Success -> {
                        val list = result.data.list.mapNotNull { it.toBlacklistItem() }
                        items = list
                        // The raw page size is compared, not the filtered one. For example, 20
                        // entries with 2 blank ids show 18 rows but keep hasMore true.
                        hasMore = result.data.list.size >= pageSize
                        // Page 1 has just been loaded, so the next loadMore requests page 2.
                        currentPage = 2
                    }
                    is NetworkResult.Error -> {
                        errorMessage = "网络错误，请稍后重试"
                        Log.e("BlacklistViewModel", "refresh failed", result.exception)
                    }
                }
            } catch (e: Exception) {
                errorMessage = "网络错误，请稍后重试"
                Log.e("BlacklistViewModel", "refresh failed", e)
            } finally {
                isRefreshing = false
            }
        }
    }

    fun loadMore() {
        if (isLoadingMore || isRefreshing || !hasMore) return
        val generation = refreshGeneration
        viewModelScope.launch {
            isLoadingMore = true
            errorMessage = null
            try {
                when (val result = safeApiCall { api.getBlacklist(page = currentPage, limit = pageSize) }) {
                    is NetworkResult.Success -> {
                        // A refresh has run since this request started, so these rows would belong
                        // to the old list. The finally block still clears isLoadingMore.
                        if (generation != refreshGeneration) return@launch
                        val list = result.data.list.mapNotNull { it.toBlacklistItem() }
                        items = items + list
                        hasMore = result.data.list.size >= pageSize
                        // An empty page leaves currentPage unchanged, and hasMore is false in that
                        // case anyway.
                        if (result.data.list.isNotEmpty()) currentPage++
                    }
                    is NetworkResult.Error -> {
                        errorMessage = "加载失败，请稍后重试"
                        Log.e("BlacklistViewModel", "loadMore failed", result.exception)
                    }
                }
            } catch (e: Exception) {
                errorMessage = "加载失败，请稍后重试"
                Log.e("BlacklistViewModel", "loadMore failed", e)
            } finally {
                isLoadingMore = false
            }
        }
    }

    fun removeFromBlacklist(userId: String, onResult: (Boolean, String?) -> Unit) {
        val normalizedUserId = userId.trim()
        // Blank ids and ids already being removed return at once, and onResult is never called for
        // them.
        if (normalizedUserId.isBlank() || removingUserIds.contains(normalizedUserId)) return
        viewModelScope.launch {
            removingUserIds = removingUserIds + normalizedUserId
            try {
                val result = safeApiCallUnit { api.removeFromBlacklist(normalizedUserId) }
                when (result) {
                    is NetworkResult.Success -> {
                        // The row is dropped locally without fetching the page again.
                        items = items.filterNot { it.userId == normalizedUserId }
                        onResult(true, null)
                    }
                    is NetworkResult.Error -> onResult(false, "移除失败，请稍后重试")
                }
            } catch (e: Exception) {
                onResult(false, "移除失败，请稍后重试")
            } finally {
                // Removing the id even after a failure lets the user retry.
                removingUserIds = removingUserIds - normalizedUserId
            }
        }
    }

    /**
     * Returns null when the resolved id is blank, so the mapNotNull calls skip that entry.
     */
    private fun BlacklistUserItem.toBlacklistItem(): BlacklistItem? {
        val id = resolvedUserId()
        if (id.isBlank()) return null
        return BlacklistItem(
            userId = id,
            nickname = resolvedNickname(),
            avatar = resolvedAvatar()
        )
    }
}
