/*
 * Holds Compose state for an interest-course screen: the user's own courses, a short hot list and
 * a paged recommended list. loadData, run once at construction, and refresh both reset paging,
 * then load user and hot courses before the first recommended page, one after another; they differ
 * only in which busy flag they raise. loadMoreRecommended appends later pages, drops items whose
 * course_id is already shown, and does nothing while any other load runs. error keeps the first
 * failure message of a full load.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.model.UserCourseItem
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.launch

/**
 * 兴趣课程 ViewModel。
 *
 * 加载我的课程、热门课程，以及推荐课程的分页拉取/加载更多。
 */
class InterestCourseViewModel : ViewModel() {
    private val repository = ActivityRemoteRepository()

    var myCourses by mutableStateOf<List<UserCourseItem>>(emptyList())
        private set
    var hotCourses by mutableStateOf<List<InterestCourseItem>>(emptyList())
        private set
    var recommendedCourses by mutableStateOf<List<InterestCourseItem>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isRefreshing by mutableStateOf(false)
        private set
    var isLoadingMoreRecommended by mutableStateOf(false)
        private set
    var hasMoreRecommended by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private var recommendedPage = 1
    private val recommendedPageSize = 10

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            isLoading = true
            error = null
            recommendedPage = 1
            hasMoreRecommended = true
            loadMyAndHotCourses()
            loadRecommendedCourses(reset = true)
            isLoading = false
        }
    }

    fun refresh() {
        // Returns early while a load or refresh is running, so two resets cannot overlap and reset
        // the page twice.
        if (isRefreshing || isLoading) return
        viewModelScope.launch {
            isRefreshing = true
            error = null
            recommendedPage = 1
            hasMoreRecommended = true
            loadMyAndHotCourses()
            loadRecommendedCourses(reset = true)
            isRefreshing = false
        }
    }

    fun loadMoreRecommended() {
        // Also returns once a short or failed page has cleared hasMoreRecommended; only loadData
        // or refresh sets it back to true.
        if (isLoadingMoreRecommended || !hasMoreRecommended || isLoading || isRefreshing) return
        viewModelScope.launch {
            isLoadingMoreRecommended = true
            // The page is bumped before the fetch because fetchRecommendedPage reads
            // recommendedPage; on failure it is put back, so page 2 becomes 3, fails, and returns
            // to 2 for the next try.
            recommendedPage++
            val success = fetchRecommendedPage(append = true)
            if (!success) {
                recommendedPage--
            }
            isLoadingMoreRecommended = false
        }
    }

    private suspend fun loadMyAndHotCourses() {
        // Asks for the first page of at most five user courses under the "all" filter; null data
        // becomes an empty list.
        when (val userResult = repository.getUserCourses("all", 1, 5)) {
            is NetworkResult.Success -> myCourses = userResult.data?.list.orEmpty()
            is NetworkResult.Error -> {
                // Only the first failure's message is kept, so a later failure in the same load
                // cannot replace it.
                if (error == null) error = userResult.exception.message
                myCourses = emptyList()
            }
        }
        // Only the first two hot courses are kept.
        when (val hotResult = repository.getHotInterestCourses()) {
            is NetworkResult.Success -> hotCourses = hotResult.data.list.take(2)
            is NetworkResult.Error -> {
                if (error == null) error = hotResult.exception.message
                hotCourses = emptyList()
            }
        }
    }

    private suspend fun loadRecommendedCourses(reset: Boolean) {
        // With reset the page is forced to 1 and the result replaces the list instead of merging
        // into it.
        if (reset) recommendedPage = 1
        fetchRecommendedPage(append = !reset)
    }

    private suspend fun fetchRecommendedPage(append: Boolean): Boolean {
        return when (val result = repository.getRecommendedCourses(recommendedPage, recommendedPageSize)) {
            is NetworkResult.Success -> {
                val incoming = result.data?.list.orEmpty()
                recommendedCourses = if (append) {
                    mergeCourses(recommendedCourses, incoming)
                } else {
                    incoming
                }
                // A full page of ten or more means more may follow; a page of 7 ends paging.
                hasMoreRecommended = incoming.size >= recommendedPageSize
                true
            }
            is NetworkResult.Error -> {
                // A failed append keeps the shown list and leaves error alone, but still stops
                // further paging.
                if (!append && error == null) {
                    error = result.exception.message
                }
                if (!append) recommendedCourses = emptyList()
                hasMoreRecommended = false
                false
            }
        }
    }

    private fun mergeCourses(
        existing: List<InterestCourseItem>,
        incoming: List<InterestCourseItem>
    ): List<InterestCourseItem> {
        if (incoming.isEmpty()) return existing
        // Keeps existing order and adds only incoming items with an unseen course_id, which also
        // drops duplicates inside incoming.
        val seen = existing.map { it.course_id }.toMutableSet()
        val merged = existing.toMutableList()
        for (item in incoming) {
            if (seen.add(item.course_id)) merged += item
        }
        return merged
    }
}
