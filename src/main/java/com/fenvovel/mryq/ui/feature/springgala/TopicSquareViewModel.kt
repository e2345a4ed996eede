/*
 * Backs a topic square screen by exposing read-only StateFlows for a topic list, a hot-topic list
 * and loading flags, filled from ContentApiService calls wrapped in safeApiCall. getTopics starts
 * a fresh paged topic list for a tag and bumps a generation counter. loadMore appends the next
 * page only if that counter is unchanged when its response returns. Hot topics are paged
 * separately: nextHotTopics steps forward and wraps to page 1 on an empty page. refresh re-runs
 * both the topic and hot-topic fetches.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.HotTopicItem
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.api.interest.InterestApiService
import com.fenvovel.mryq.model.TagItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 话题广场 ViewModel
 */
class TopicSquareViewModel : ViewModel() {
    
    private val _tags = MutableStateFlow<List<TagItem>>(emptyList())
    val tags: StateFlow<List<TagItem>> = _tags
    
    private val _topics = MutableStateFlow<List<TopicItem>>(emptyList())
    val topics: StateFlow<List<TopicItem>> = _topics
    
    private val _hotTopics = MutableStateFlow<List<HotTopicItem>>(emptyList())
    val hotTopics: StateFlow<List<HotTopicItem>> = _hotTopics
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing
    
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore
    
    /**
     * Starts true so the first loadMore after construction is not blocked before any fetch has
     * reported a short page.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore
    
    private var currentPage = 1
    /**
     * A page is considered full at this size; any response shorter than it means the list has
     * ended.
     */
    private val pageSize = 10
    
    // 当前选中的标签ID
    private var currentTagId: String? = null
    
    // 话题列表代次，每次重新获取时递增
    private var topicsGeneration = 0
    
    // 热门话题分页
    private var currentHotPage = 1
    private val hotPageSize = 10
    
    // 兴趣接口服务
    private val interestApiService: InterestApiService = NetworkManager.create(InterestApiService::class.java)
    
    // 内容接口服务
    private val contentApiService: ContentApiService = NetworkManager.create(ContentApiService::class.java)
    
    /**
     * 获取话题列表
     * @param tagId 标签ID
     */
    fun getTopics(tagId: String? = null) {
        // 保存当前标签ID
        currentTagId = tagId
        // Any loadMore still waiting on the network captured the old value, so its page is
        // discarded instead of appended to the new list.
        topicsGeneration++
        // 重置分页状态
        currentPage = 1
        // Reset before the request so a previous tag's exhausted state does not block paging for
        // the new one.
        _hasMore.value = true
        viewModelScope.launch {
            _isRefreshing.value = true
            Log.d("TopicSquareViewModel", "开始获取话题列表，tagId: $tagId, page: $currentPage")
            val result = safeApiCall {
                contentApiService.getTopics(
                    categoryId = tagId,
                    page = currentPage,
                    pageSize = pageSize
                )
            }
            
            when (result) {
                is NetworkResult.Success -> {
                    Log.d("TopicSquareViewModel", "获取话题列表成功，数据: ${result.data}")
                    // A success with null data or a null list is treated as an empty page, which
                    // also sets hasMore to false.
                    val newTopics = result.data?.list ?: emptyList()
                    _topics.value = newTopics
                    // 检查是否还有更多数据
                    _hasMore.value = newTopics.size >= pageSize
                    Log.d("TopicSquareViewModel", "话题列表: ${_topics.value}, hasMore: ${_hasMore.value}")
                }
                is NetworkResult.Error -> {
                    Log.e("TopicSquareViewModel", "获取话题列表失败", result.exception)
                    // On failure the old list is cleared rather than kept, and paging stops until
                    // the next getTopics.
                    _topics.value = emptyList()
                    _hasMore.value = false
                }
            }
            _isRefreshing.value = false
            Log.d("TopicSquareViewModel", "获取话题列表完成，最终话题列表: ${_topics.value}")
        }
    }
    
    /**
     * 获取热门话题
     * @param page 页码
     */
    fun getHotTopics(page: Int = 1) {
        // Uses the given page only for this request and leaves currentHotPage untouched.
        viewModelScope.launch {
            Log.d("TopicSquareViewModel", "开始获取热门话题")
            val result = safeApiCall {
                contentApiService.getHotTopics("week", page, hotPageSize)
            }
            
            when (result) {
                is NetworkResult.Success -> {
                    Log.d("TopicSquareViewModel", "获取热门话题成功，数据: ${result.data}")
                    _hotTopics.value = result.data?.list ?: emptyList()
                }
                is NetworkResult.Error -> {
                    Log.e("TopicSquareViewModel", "获取热门话题失败", result.exception)
                    _hotTopics.value = emptyList()
                }
            }
        }
    }
    
    /**
     * 换一批热门话题
     */
    fun nextHotTopics() {
        // Incremented before the request, so a failed request still leaves the page advanced and
        // the next call skips ahead.
        currentHotPage++
        viewModelScope.launch {
            val result = safeApiCall {
                contentApiService.getHotTopics("week", currentHotPage, hotPageSize)
            }
            
            when (result) {
                is NetworkResult.Success -> {
                    val newHotTopics = result.data?.list ?: emptyList()
                    // The current hot list is only replaced by a non-empty page. For example, if
                    // page 4 comes back empty, the counter returns to 1 and page 1 is reloaded.
                    if (newHotTopics.isNotEmpty()) {
                        _hotTopics.value = newHotTopics
                    } else {
                        // 如果没有更多数据，回到第一页
                        currentHotPage = 1
                        getHotTopics(currentHotPage)
                    }
                }
                is NetworkResult.Error -> {
                    // On error the hot list shown so far is kept unchanged.
                    Log.e("TopicSquareViewModel", "换一批失败", result.exception)
                }
            }
        }
    }
    
    /**
     * 加载更多话题
     */
    fun loadMore() {
        // Returns early while a load is in progress or after a short or failed page, so pages are
        // not requested twice or past the end.
        if (_isLoadingMore.value || !_hasMore.value) {
            return
        }
        
        viewModelScope.launch {
            _isLoadingMore.value = true
            // Advanced before the request, so the page number is only reused after getTopics
            // resets it to 1.
            currentPage++
            val generation = topicsGeneration
            Log.d("TopicSquareViewModel", "开始加载更多话题，tagId: $currentTagId, page: $currentPage")
            val result = safeApiCall {
                contentApiService.getTopics(
                    categoryId = currentTagId,
                    page = currentPage,
                    pageSize = pageSize
                )
            }
            
            // A getTopics call made during this request changed the generation, so this result
            // belongs to an older list and is dropped. The flag is still cleared so later loadMore
            // calls are not blocked.
            if (generation != topicsGeneration) {
                _isLoadingMore.value = false
                return@launch
            }
            when (result) {
                is NetworkResult.Success -> {
                    Log.d("TopicSquareViewModel", "加载更多话题成功，数据: ${result.data}")
                    val newTopics = result.data?.list ?: emptyList()
                    // Appends the new page to a copy of the current list so the StateFlow emits a
                    // new list value.
                    _topics.value = _topics.value + newTopics
                    // 检查是否还有更多数据
                    _hasMore.value = newTopics.size >= pageSize
                    Log.d("TopicSquareViewModel", "话题列表: ${_topics.value}, hasMore: ${_hasMore.value}")
                }
                is NetworkResult.Error -> {
                    Log.e("TopicSquareViewModel", "加载更多话题失败", result.exception)
                    // Unlike getTopics, a failed page keeps the items already loaded and only
                    // stops further paging.
                    _hasMore.value = false
                }
            }
            // Cleared after either outcome so the guard above allows the next load once hasMore
            // permits it.
            _isLoadingMore.value = false
            Log.d("TopicSquareViewModel", "加载更多话题完成")
        }
    }
    
    /**
     * 刷新话题列表
     */
    fun refresh() {
        // 重置热门话题页码
        currentHotPage = 1
        // 重新获取话题列表
        getTopics(currentTagId)
        // 重新获取热门话题
        getHotTopics(currentHotPage)
    }
}
