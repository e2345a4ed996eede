/*
 * Backs a paged friends list in the same shape as the courses screen, without filtering. refresh
 * replaces the list, loadMore appends pages, and a refresh cancels a pending append. Unlike the
 * courses screen, the refresh job is not stored, and the first page is fetched without explicit
 * paging arguments.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.friend.FriendItem
import com.fenvovel.mryq.data.repository.FriendRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 我的好友页面 ViewModel
 *
 * 管理好友列表的加载、刷新、加载更多功能
 *
 * 刷新时通过 delay 主动控制 isRefreshing 为 false
 */
class MyFriendsViewModel : ViewModel() {

    private val repository = FriendRemoteRepository()

    /**
     * 好友列表
     */
    var friends by mutableStateOf<List<FriendItem>>(emptyList())
        private set

    /**
     * 是否正在刷新
     */
    var isRefreshing by mutableStateOf(false)
        private set

    /**
     * 刷新错误提示
     */
    var refreshError by mutableStateOf<String?>(null)
        private set

    /**
     * 是否正在加载更多
     */
    var isLoadingMore by mutableStateOf(false)
        private set

    /**
     * 是否还有更多数据
     */
    var hasMore by mutableStateOf(true)
        private set

    /**
     * 当前页码
     */
    var currentPage by mutableStateOf(1)

    /**
     * 每页数量（默认10条）
     */
    private val pageSize = 10

    /**
     * Kept so refresh can stop a running append before it replaces the list.
     */
    private var loadMoreJob: Job? = null

    init {
        // 初始化时调用 refresh 加载第一页数据
        refresh()
    }

    /**
     * 刷新好友列表（第一页）
     *
     * 请求完成后等待 500ms 再结束刷新状态
     */
    fun refresh() {
        // isRefreshing is set below before the first suspension, so a repeated call on the main
        // thread returns here.
        if (isRefreshing) return
        // The job is not stored, so nothing here can cancel a refresh once it has started.
        viewModelScope.launch {
            isRefreshing = true
            // Done inside the coroutine but before its first suspension, so the append is stopped
            // before the request goes out.
            loadMoreJob?.cancel()
            isLoadingMore = false
            currentPage = 1
            refreshError = null

            // 调用远程接口（使用默认分页参数）
            val result = repository.getFriends()
            when (result) {
                is NetworkResult.Success -> {
                    val data = result.data
                    val list = data.list ?: emptyList()
                    friends = list
                    // With pageSize 10, a page of 10 or more sets hasMore true and a page of 9
                    // sets it false.
                    hasMore = list.size >= pageSize
                }
                is NetworkResult.Error -> {
                    Log.e("MyFriendsViewModel", "请求失败", result.exception)
                    refreshError = result.exception.message
                    // 失败时清空列表
                    friends = emptyList()
                    hasMore = false
                }
            }

            // 无论成功失败都延迟 500ms
            delay(500)

            // Cleared only after the delay, so loadMore stays blocked for 500 ms after each
            // refresh.
            isRefreshing = false
        }
    }

    /**
     * 加载更多好友（下一页）
     *
     * 仅在未加载中且还有更多数据时执行
     */
    fun loadMore() {
        if (isLoadingMore || isRefreshing || !hasMore) return
        loadMoreJob = viewModelScope.launch {
            isLoadingMore = true
            // Committed only on a non-empty success, so a failed page is asked for again on the
            // next call.
            val nextPage = currentPage + 1
            // 调用远程接口
            val result = repository.getFriends(nextPage, pageSize)
            when (result) {
                is NetworkResult.Success -> {
                    val newFriends = result.data.list ?: emptyList()
                    if (newFriends.isNotEmpty()) {
                        friends = friends + newFriends
                        currentPage = nextPage
                        // Uses >= rather than the courses screen's ==, so a page larger than
                        // pageSize still counts as more available.
                        hasMore = newFriends.size >= pageSize
                    } else {
                        // 返回空列表，说明没有更多了
                        hasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    // Only logged; the list, page and hasMore stay as they were.
                    Log.e("MyFriendsViewModel", "加载更多失败", result.exception)
                }
            }
            // A cancelled job never gets here, so refresh clears isLoadingMore itself.
            isLoadingMore = false
        }
    }
}
