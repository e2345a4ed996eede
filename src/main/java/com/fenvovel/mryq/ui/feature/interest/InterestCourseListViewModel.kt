package com.fenvovel.mryq.ui.feature.interest

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.InterestCourseRepository
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.launch

/**
 * Holds the Compose-observable state of a paged interest course list: the category list, the
 * selected category, the loaded courses and flags for refresh and paging. The category list falls
 * back to built-in names when the API gives none. A refresh always restarts at page one for the
 * selected category, and loadMore appends later pages. Both share currentPage and hasMore.
 */
class InterestCourseListViewModel : ViewModel() {

    /**
     * Created per ViewModel instance and used for both the category request and the course
     * requests.
     */
    private val repository = InterestCourseRepository()

    // 从API获取的分类列表
    var apiCategories by mutableStateOf<List<String>>(emptyList())
        private set

    // 分类加载状态
    var isLoadingCategories by mutableStateOf(false)
        private set

    // 默认分类（中文）
    val defaultCategories = listOf(
        "健康养生",
        "棋牌娱乐",
        "旅游摄影",
        "书法绘画",
        "音乐戏曲",
        "运动健身",
        "美食烹饪",
        "园艺花艺",
        "其他"
    )

    // 分类名称映射（分类 -> 中文显示名）
    val categoryDisplayMap = mapOf(
        "健康养生" to "健康养生",
        "棋牌娱乐" to "棋牌娱乐",
        "旅游摄影" to "旅游摄影",
        "书法绘画" to "书法绘画",
        "音乐戏曲" to "音乐戏曲",
        "运动健身" to "运动健身",
        "美食烹饪" to "美食烹饪",
        "园艺花艺" to "园艺花艺",
        "其他" to "其他",
        // 英文分类
        "life" to "生活",
        "health" to "健康",
        "entertainment" to "娱乐",
        "travel" to "旅游",
        "food" to "美食",
        "hobby" to "爱好",
        "news" to "新闻",
        "other" to "其他"
    )

    // 获取分类列表（优先使用API数据）
    val categories: List<String>
        get() = if (apiCategories.isNotEmpty()) apiCategories else defaultCategories

    // 选中的分类（默认使用第一个分类）
    var selectedCategory by mutableStateOf("健康养生")
        private set

    var courses by mutableStateOf<List<InterestCourseItem>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    // 分页相关状态
    var isLoadingMore by mutableStateOf(false)
        private set

    var hasMore by mutableStateOf(true)
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    // 错误信息
    var refreshError by mutableStateOf<String?>(null)
        private set

    // 当前页码
    private var currentPage = 1
    /**
     * The page size also decides whether more pages exist: a page with exactly this many items
     * sets hasMore, and a shorter one clears it.
     */
    private val pageSize = 20

    // 刷新进行中切换分类时，待重新刷新
    private var refreshPending = false

    init {
        // 首次加载时获取分类数据和课程
        loadCategories()
        // Both calls launch coroutines. If the category request returns a first category other
        // than the current selection, a second refresh follows for that category.
        loadCourses()
    }

    /**
     * 加载分类列表
     */
    private fun loadCategories() {
        viewModelScope.launch {
            isLoadingCategories = true
            try {
                // On an Error result or an exception, apiCategories keeps its value, so on first
                // load categories keeps returning defaultCategories.
                val result = repository.getCourseCategories()
                when (result) {
                    is NetworkResult.Success -> {
                        // 获取分类名称列表
                        apiCategories = result.data.list.map { category ->
                            category.name
                        }

                        // 如果API返回了分类数据，更新选中的分类为第一个API分类
                        if (apiCategories.isNotEmpty()) {
                            // Changing the selection here goes through selectCategory, so the
                            // courses are reloaded for the new category.
                            if (apiCategories.first() != selectedCategory) {
                                selectCategory(apiCategories.first())
                            }
                        }
                    }
                    is NetworkResult.Error -> {
                        // API失败时，使用默认分类，不显示错误
                    }
                }
            } catch (e: Exception) {
                // The exception is only logged; no error state is set for categories.
                Log.e("InterestCourseListViewModel", "获取分类异常: ${e.message}")
                // 异常时使用默认分类
            } finally {
                isLoadingCategories = false
            }
        }
    }

    fun selectCategory(category: String) {
        // If a refresh is already running, another refresh is queued and runs for this new
        // category once the current one finishes.
        selectedCategory = category
        // The flag must be set before calling refresh(), because that call returns at once while a
        // refresh runs, and the flag is the only record that the category changed.
        if (isRefreshing) refreshPending = true
        refresh()
    }

    /**
     * 刷新数据（重置分页并重新加载）
     */
    fun refresh() {
        // This guard allows one refresh coroutine at a time; extra calls are dropped unless
        // refreshPending was set.
        if (isRefreshing) return

        viewModelScope.launch {
            isRefreshing = true
            // Resetting the page here means a later loadMore asks for page 2.
            currentPage = 1
            hasMore = true
            refreshError = null

            Log.d("InterestCourseListViewModel", "刷新数据，分类: $selectedCategory")

            try {
                val result = repository.getInterestCourses(
                    category = selectedCategory,
                    page = currentPage,
                    limit = pageSize
                )
                // This response was requested for the previous category, so it is dropped without
                // touching courses. Returning still runs the finally block, which starts the
                // queued refresh.
                if (refreshPending) return@launch
                when (result) {
                    is NetworkResult.Success -> {
                        courses = result.data.courses
                        // For example, 20 items gives hasMore true, and 7 items gives false.
                        hasMore = courses.size == pageSize
                    }
                    is NetworkResult.Error -> {
                        courses = emptyList()
                        hasMore = false
                        // Courses are cleared on failure, so the screen shows an empty list with
                        // the message rather than the previous category's items.
                        refreshError = result.exception.message
                    }
                }
            } catch (e: Exception) {
                courses = emptyList()
                hasMore = false
                refreshError = e.message
            } finally {
                isRefreshing = false
                isLoading = false
                // The restart happens after isRefreshing is cleared, so the guard in refresh
                // passes and the new request uses the current selectedCategory.
                if (refreshPending) {
                    refreshPending = false
                    refresh()
                }
            }
        }
    }

    /**
     * 加载更多数据（下一页）
     */
    fun loadMore() {
        // Skips when a page is already loading, or when the last page came back short, empty or
        // failed.
        if (isLoadingMore || !hasMore) return

        viewModelScope.launch {
            isLoadingMore = true
            // The page is advanced before the request, so the log and the call both use the new
            // number; the failure paths step it back.
            currentPage++

            Log.d("InterestCourseListViewModel", "加载更多数据，分类: $selectedCategory, 页码: $currentPage")

            try {
                val result = repository.getInterestCourses(
                    category = selectedCategory,
                    page = currentPage,
                    limit = pageSize
                )
                when (result) {
                    is NetworkResult.Success -> {
                        val newCourses = result.data.courses
                        // An empty page ends paging without changing the list, while a full page
                        // of 20 keeps hasMore true for the next call.
                        if (newCourses.isNotEmpty()) {
                            // 追加到现有列表
                            courses = courses + newCourses
                            hasMore = newCourses.size == pageSize
                        } else {
                            hasMore = false
                        }
                    }
                    is NetworkResult.Error -> {
                        hasMore = false
                        // For example, a failed page 3 leaves currentPage at 2, but hasMore is
                        // false, so loadMore does nothing until a refresh resets it.
                        currentPage--  // 加载失败时回退页码
                    }
                }
            } catch (e: Exception) {
                hasMore = false
                currentPage--  // 加载失败时回退页码
            } finally {
                isLoadingMore = false
            }
        }
    }

    /**
     * 初始加载
     */
    private fun loadCourses() {
        // The first load is simply a refresh of the default selected category.
        refresh()
    }
}
