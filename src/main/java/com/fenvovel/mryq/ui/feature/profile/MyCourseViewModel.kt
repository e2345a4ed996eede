/*
 * Backs a paged list of the user's courses for Compose screens, held in snapshot properties that
 * the UI reads. refresh replaces the list with page 1, loadMore appends the next page, and
 * setFilter restarts refresh under a new status filter. refresh cancels any pending loadMore and
 * loadMore refuses to start while refreshing, so list replacement and appending do not normally
 * overlap. currentPage advances only when a later page actually returns items.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.UserCourseItem
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 我的课程页面 ViewModel
 *
 * 管理课程列表的加载、刷新、加载更多以及状态筛选功能
 *
 * 刷新时通过 delay 主动控制 isRefreshing 为 false
 */
class MyCourseViewModel : ViewModel() {

    private val repository = ActivityRemoteRepository()

    /**
     * 课程列表
     */
    var courses by mutableStateOf<List<UserCourseItem>>(emptyList())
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
     * 当前筛选状态
     */
    var currentFilter by mutableStateOf<String?>(null)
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
     * Kept so setFilter can cancel a refresh still running for the old filter.
     */
    private var refreshJob: Job? = null

    /**
     * Kept so refresh can stop an append that would otherwise add old items after the list is
     * replaced.
     */
    private var loadMoreJob: Job? = null

    init {
        // 初始化时调用 refresh 加载第一页数据
        refresh()
    }

    /**
     * 设置筛选状态
     *
     * @param filter 状态值
     */
    fun setFilter(filter: String?) {
        // Choosing the filter that is already active does not reload.
        if (currentFilter == filter) return
        currentFilter = filter
        // The old refresh is cancelled and the flag cleared first; otherwise refresh() would see
        // isRefreshing true and return, leaving the list on the old filter.
        refreshJob?.cancel()
        isRefreshing = false
        // 切换筛选后重新加载
        refresh()
    }

    /**
     * 刷新课程列表（第一页）
     *
     * 请求完成后等待 500ms 再结束刷新状态
     */
    fun refresh() {
        // viewModelScope runs on Main.immediate, so a second call from the main thread meets
        // isRefreshing already set by the first and is ignored.
        if (isRefreshing) return
        loadMoreJob?.cancel()
        // Cleared here because a cancelled loadMore never reaches its own reset.
        isLoadingMore = false
        refreshJob = viewModelScope.launch {
            isRefreshing = true
            // Reset before the request so page 1 is asked for and loadMore later continues from 2.
            currentPage = 1
            refreshError = null

            // 调用远程接口
            val result = repository.getUserCourses(
                currentFilter,
                currentPage,
                pageSize
            )
            when (result) {
                is NetworkResult.Success -> {
                    val data = result.data
                    if (data != null) {
                        // Nulls are dropped before counting, so 10 returned items with one null
                        // leave 9 and set hasMore false.
                        val list = data.list ?: emptyList()
                        // 过滤掉null元素，确保列表不含null
                        courses = list.filterNotNull()
                        // 根据返回数量判断是否还有更多
                        hasMore = courses.size == pageSize
                    } else {
                        // A success with no data body is treated as an empty, finished list.
                        courses = emptyList()
                        hasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("MyCourseViewModel", "请求课程失败", result.exception)
                    // The message may itself be null, so refreshError can stay null after a
                    // failure.
                    refreshError = result.exception.message
                    // 失败时清空列表
                    courses = emptyList()
                    hasMore = false
                }
            }

            // 请求完成后延迟 500ms
            delay(500)

            // Cleared only after the 500 ms delay, so the indicator stays visible and loadMore
            // stays blocked that long; a cancel during the delay skips this line, which is why
            // setFilter clears the flag itself.
            isRefreshing = false
        }
    }

    /**
     * 加载更多课程（下一页）
     *
     * 仅在未加载中且还有更多数据时执行
     */
    fun loadMore() {
        if (isLoadingMore || isRefreshing || !hasMore) return
        loadMoreJob = viewModelScope.launch {
            isLoadingMore = true
            // Only a non-empty success commits nextPage, so after an empty or failed page
            // currentPage is unchanged.
            val nextPage = currentPage + 1
            // 调用远程接口
            val result = repository.getUserCourses(
                currentFilter,
                nextPage,
                pageSize
            )
            when (result) {
                is NetworkResult.Success -> {
                    val data = result.data
                    if (data != null) {
                        // 过滤null元素后合并
                        val filtered = (data.list ?: emptyList()).filterNotNull()
                        if (filtered.isNotEmpty()) {
                            courses = courses + filtered
                            currentPage = nextPage
                            // 根据本次返回数量判断是否还有更多
                            hasMore = filtered.size == pageSize
                        } else {
                            // 返回空列表，说明没有更多了
                            hasMore = false
                        }
                    }
                }
                is NetworkResult.Error -> {
                    // Only logged: hasMore is left as it was, so a later loadMore asks for the
                    // same page again.
                    Log.e("MyCourseViewModel", "加载更多课程失败", result.exception)
                }
            }
            isLoadingMore = false
        }
    }
}
