/*
 * Keeps a paged list of clubs as Compose state and changes it through the remote repository.
 * refresh reloads page one and replaces the list, while loadMore fetches the page after
 * currentPage and appends it, so both share currentPage and hasMore. joinClub and leaveClub first
 * check ownership against the loaded list, then call the repository and flip is_join on the
 * matching item. Paging failures go to errorMessage; join and leave failures go only to the
 * caller's callback.
 */
package com.fenvovel.mryq.ui.feature.funclub.model

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.club.ClubItem
import com.fenvovel.mryq.data.repository.ClubRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.club.isCurrentUserClubOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DiscoverFunClubViewModel : ViewModel() {
    
    /**
     * Each view model builds its own repository instance; nothing is passed in from outside.
     */
    private val repository = ClubRemoteRepository()
    
    /**
     * 保存从接口获取的所有俱乐部数据
     */
    var clubs by mutableStateOf<List<ClubItem>>(emptyList())
        /**
         * The list is only ever reassigned, never mutated in place, because the state holder
         * notices only a new assignment.
         */
        private set

    /**
     * 是否刷新中
     */
    var isRefreshing by mutableStateOf(false)
        private set

    /**
     * 是否加载更多中
     */
    var isLoadingMore by mutableStateOf(false)
        private set

    /**
     * 是否有更多数据
     */
    var hasMore by mutableStateOf(true)
        private set

    /**
     * 错误信息
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Holds the last page that loaded successfully. refresh resets it to 1, and loadMore advances
     * it only after a non-empty page arrives.
     */
    private var currentPage = 1
    private val pageSize = 10

    init {
        // Starts the first load as soon as the view model is created, so the screen needs no
        // initial call.
        refresh()
    }

    /**
     * 刷新数据
     */
    fun refresh() {
        // Skips the call if a refresh is already running, so two first-page requests never
        // overlap.
        if (isRefreshing) return

        viewModelScope.launch {
            try {
                isRefreshing = true
                errorMessage = null
                currentPage = 1

                when (val result = repository.getClubs(page = currentPage, limit = pageSize)) {
                    is NetworkResult.Success -> {
                        val response = result.data
                        clubs = response.list
                        // For example, a total of 25 with 10 items loaded gives 10 < 25, so
                        // hasMore becomes true.
                        hasMore = clubs.size < response.total
                        Log.d("DiscoverFunClubViewModel", "加载俱乐部列表成功，共 ${clubs.size} 个俱乐部")
                    }
                    is NetworkResult.Error -> {
                        errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("DiscoverFunClubViewModel", "获取俱乐部列表异常", result.exception)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so scope teardown isn't reported as a network error;
                // the finally block still clears isRefreshing.
                throw e
            } catch (e: Exception) {
                errorMessage = e.message ?: "网络错误，请稍后重试"
                Log.e("DiscoverFunClubViewModel", "获取俱乐部列表异常", e)
            } finally {
                isRefreshing = false
            }
        }
    }

    /**
     * 加载更多数据
     */
    fun loadMore() {
        // Nothing is requested while a page is loading or after the last page has been reached.
        if (isLoadingMore || !hasMore) return

        viewModelScope.launch {
            try {
                isLoadingMore = true
                val nextPage = currentPage + 1
                Log.d("DiscoverFunClubViewModel", "开始加载下一页: $nextPage")
                
                // Waits one second before the request. If the scope is cancelled during this wait,
                // the CancellationException branch handles it.
                delay(1000)
                
                when (val result = repository.getClubs(page = nextPage, limit = pageSize)) {
                    is NetworkResult.Success -> {
                        val response = result.data
                        val newItems = response.list
                        
                        // An empty page ends paging whatever the total says, and currentPage stays
                        // put. With 20 loaded and a total of 25, a third page of 5 gives 25 < 25,
                        // which is false, so paging also ends.
                        if (newItems.isNotEmpty()) {
                            val updatedList = clubs + newItems
                            clubs = updatedList
                            currentPage = nextPage
                            hasMore = clubs.size < response.total
                        } else {
                            hasMore = false
                        }
                    }
                    is NetworkResult.Error -> {
                        // On failure currentPage is left unchanged, so the next loadMore asks for
                        // the same page again.
                        errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("DiscoverFunClubViewModel", "加载更多失败", result.exception)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorMessage = e.message ?: "网络错误，请稍后重试"
                Log.e("DiscoverFunClubViewModel", "加载更多异常", e)
            } finally {
                isLoadingMore = false
            }
        }
    }

    /**
     * 加入俱乐部
     * @param clubId 俱乐部ID
     * @param onResult 回调函数，返回是否成功以及错误信息
     */
    fun joinClub(clubId: String, onResult: (Boolean, String?) -> Unit) {
        // 检查是否是群主，群主无需加入自己的俱乐部
        val clubItem = clubs.find { it.id == clubId }
        // The owner check only sees clubs already in the loaded list. If the id isn't there, the
        // check is skipped and the request is still sent.
        if (clubItem != null && isCurrentUserClubOwner(clubItem.owner_id)) {
            onResult(false, "您是群主，无需加入")
            return
        }
        
        Log.d("DiscoverFunClubViewModel", "开始加入俱乐部，俱乐部ID: $clubId")
        viewModelScope.launch {
            try {
                when (val result = repository.joinClub(clubId)) {
                    is NetworkResult.Success -> {
                        // 更新本地列表中的joined字段
                        clubs = clubs.map { if (it.id == clubId) it.copy(is_join = true) else it }
                        // The list is patched before the callback runs, so the caller reads the
                        // updated is_join state.
                        onResult(true, "加入成功")
                    }
                    is NetworkResult.Error -> {
                        val errorMsg = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("DiscoverFunClubViewModel", "加入俱乐部失败，错误: $errorMsg")
                        onResult(false, errorMsg)
                    }
                }
            } catch (e: Exception) {
                val errorMsg = e.message ?: "网络错误，请稍后重试"
                Log.e("DiscoverFunClubViewModel", "加入俱乐部异常", e)
                onResult(false, errorMsg)
            }
        }
    }

    /**
     * 退出俱乐部
     * @param clubId 俱乐部ID
     * @param onResult 回调函数，返回是否成功以及错误信息
     */
    fun leaveClub(clubId: String, onResult: (Boolean, String?) -> Unit) {
        // 检查是否是群主，群主不能退出自己的俱乐部
        val clubItem = clubs.find { it.id == clubId }
        // Owners are refused locally without any request, using the same list-only lookup as
        // joinClub.
        if (clubItem != null && isCurrentUserClubOwner(clubItem.owner_id)) {
            onResult(false, "群主不能退出自己的俱乐部")
            return
        }
        
        Log.d("DiscoverFunClubViewModel", "开始退出俱乐部，俱乐部ID: $clubId")
        viewModelScope.launch {
            try {
                when (val result = repository.leaveClub(clubId)) {
                    is NetworkResult.Success -> {
                        // 更新本地列表中的joined字段
                        clubs = clubs.map { if (it.id == clubId) it.copy(is_join = false) else it }
                        // is_join is cleared locally only after the server confirms; on error the
                        // item keeps its previous state.
                        onResult(true, "退出成功")
                    }
                    is NetworkResult.Error -> {
                        val errorMsg = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("DiscoverFunClubViewModel", "退出俱乐部失败，错误: $errorMsg")
                        onResult(false, errorMsg)
                    }
                }
            } catch (e: Exception) {
                val errorMsg = e.message ?: "网络错误，请稍后重试"
                Log.e("DiscoverFunClubViewModel", "退出俱乐部异常", e)
                onResult(false, errorMsg)
            }
        }
    }
}
