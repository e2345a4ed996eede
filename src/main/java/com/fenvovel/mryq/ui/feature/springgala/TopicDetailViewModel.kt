/*
 * Holds the state of a post detail screen in StateFlows and fills it from ContentApiService calls
 * launched in viewModelScope; every call except the comment-like toggle is wrapped in safeApiCall.
 * An entry call (loadPostDetail or getTopicDetail) sets detailContentType, then either reads a
 * moment from MomentDetailNavigationStore or fetches the topic. A successful load then usually
 * requests the first comment page. Comment paging and topic-content paging keep separate page
 * counters but share the hasMore and isLoadingMore flags, so loading a page in one list changes
 * what the other sees. Like and collect actions report back through callbacks instead of state.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.content.CollectContentRequest
import com.fenvovel.mryq.api.content.CommentLikeData
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.LikeCommentRequest
import com.fenvovel.mryq.api.content.LikeContentRequest
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 话题详情ViewModel
 * 负责管理话题详情的数据加载、分页和状态管理
 */
class TopicDetailViewModel : ViewModel() {
    
    // 话题详情数据
    private val _topicDetail = MutableStateFlow<TopicDetail?>(null)
    /**
     * Its id is the topic id used by refresh and loadMore, and loadMomentDetailFromCache compares
     * it to skip a reload.
     */
    val topicDetail: StateFlow<TopicDetail?> = _topicDetail
    
    // 话题内容列表
    private val _topicContents = MutableStateFlow<List<TopicItem>>(emptyList())
    val topicContents: StateFlow<List<TopicItem>> = _topicContents

    private val _comments = MutableStateFlow<List<CommentItem>>(emptyList())
    val comments: StateFlow<List<CommentItem>> = _comments

    private val _commentTotal = MutableStateFlow(0)
    /**
     * Holds the server total clamped at zero, or a count of received items when the server omits
     * the total.
     */
    val commentTotal: StateFlow<Int> = _commentTotal

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _isLoadingMore = MutableStateFlow(false)
    /**
     * Set by every comment request and by topic-content pages after the first; getTopicComments
     * also reads it to block overlapping page requests.
     */
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _hasMore = MutableStateFlow(true)
    /**
     * Stays true until a page returns fewer than pageSize items; comment and content paging both
     * write it.
     */
    val hasMore: StateFlow<Boolean> = _hasMore
    
    // 分页参数
    private var currentPage = 1
    /**
     * Stored only on refresh so that loadMore asks for later pages in the same order.
     */
    private var currentSort = "hot"
    /**
     * Also the end-of-list threshold: a page of 10 items means more may follow, while a page of 7
     * ends paging.
     */
    private val pageSize = 10
    private val contentApiService = NetworkManager.create(ContentApiService::class.java)

    private val _isSubmitting = MutableStateFlow(false)
    /**
     * True only while a createTopicComment request is in flight.
     */
    val isSubmitting: StateFlow<Boolean> = _isSubmitting
    
    // 获取话题详情
    fun getTopicDetail(topicId: String) {
        // Setting the type to topic makes apiContentType send "topic" for later like and collect
        // calls.
        detailContentType = "topic"
        getPostDetail(topicId)
    }

    fun createTopicComment(
        topicId: String,
        content: String,
        images: List<String> = emptyList(),
        parentCommentId: String? = null,
        onSuccess: () -> Unit
    ) {
        val trimmed = content.trim()
        // For example, "  " with no images is rejected here, while "  " with one image passes and
        // is sent as a single space because of ifBlank.
        if (trimmed.isBlank() && images.isEmpty()) {
            _error.value = "请输入评论内容或上传图片"
            return
        }
        viewModelScope.launch {
            _isSubmitting.value = true
            when (
                val result = safeApiCall {
                    contentApiService.postTopicPostComment(
                        topicId,
                        PostCommentBody(
                            content = trimmed.ifBlank { " " },
                            parentId = parentCommentId?.trim()?.takeIf { it.isNotBlank() },
                            resources = images.takeIf { it.isNotEmpty() }
                        )
                    )
                }
            ) {
                is NetworkResult.Success -> {
                    // The caller's callback runs before the comment list is refreshed, and that
                    // refresh first empties the list.
                    onSuccess()
                    getTopicComments(topicId, isRefresh = true)
                }
                is NetworkResult.Error -> {
                    _error.value = "发布评论失败: ${result.exception.message}"
                }
            }
            _isSubmitting.value = false
        }
    }

    /** 当前正在查看的内容类型（topic / moment） */
    private var detailContentType: String = "topic"

    /** 是否为「真实动态」详情页（与论坛 topic 详情分逻辑） */
    fun isMomentDetail(): Boolean =
        detailContentType.equals("moment", ignoreCase = true) ||
            detailContentType.equals("dynamic", ignoreCase = true)

    /**
     * 帖子详情入口：
     * - 真实动态：只用会话缓存渲染，**不调动态详情 API**
     * - 论坛话题：走 `getPostDetail`
     */
    fun loadPostDetail(id: String, contentType: String? = null) {
        // For example, " Moment " becomes "moment", while null or any other value selects the
        // topic path.
        val normalized = contentType?.lowercase()?.trim()
        detailContentType = when (normalized) {
            "moment", "dynamic" -> "moment"
            else -> "topic"
        }
        if (isMomentDetail()) {
            loadMomentDetailFromCache(id)
            return
        }
        getPostDetail(id)
    }

    private fun loadMomentDetailFromCache(postId: String) {
        // The same post is already shown, so the detail is kept and comments are fetched only when
        // none are loaded, which keeps pages already loaded.
        if (_topicDetail.value?.id == postId) {
            _error.value = null
            if (_comments.value.isEmpty()) {
                getTopicComments(postId, isRefresh = true)
            }
            return
        }
        // A null result means the store has no entry for this id, which leads to the error below.
        val detail = MomentDetailNavigationStore.get(postId)?.toMomentTopicDetail()
        if (detail == null) {
            _error.value = "动态内容加载失败，请返回重试"
            return
        }
        _error.value = null
        _topicDetail.value = detail
        getTopicComments(postId, isRefresh = true)
    }

    private fun getPostDetail(postId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            when (val result = safeApiCall {
                contentApiService.getTopicDetail(postId)
            }) {
                is NetworkResult.Success -> {
                    _topicDetail.value = result.data
                    // getTopicComments only launches its own coroutine, so isLoading is cleared
                    // without waiting for the comments.
                    getTopicComments(postId, isRefresh = true)
                }
                is NetworkResult.Error -> {
                    _error.value = "获取话题详情失败: ${result.exception.message}"
                    // Clearing the detail makes refresh and loadMore fall back to an empty topic
                    // id.
                    _topicDetail.value = null
                }
            }
            _isLoading.value = false
        }
    }

    private var commentPage = 1
    /**
     * Incremented for each launched comment request; a response whose captured id no longer
     * matches is dropped.
     */
    private var commentRequestId = 0

    fun getTopicComments(topicId: String, isRefresh: Boolean = false) {
        // A refresh clears the list and sets hasMore back to true so that the guard below lets the
        // first page through.
        if (isRefresh) {
            commentPage = 1
            _comments.value = emptyList()
            _commentTotal.value = 0
            _hasMore.value = true
        }
        // Only one comment page request runs at a time; a refresh supersedes any earlier one.
        // Paging stops once a short page has been seen.
        if (!_hasMore.value || (!isRefresh && _isLoadingMore.value)) return
        val requestId = ++commentRequestId
        viewModelScope.launch {
            _isLoadingMore.value = true
            val result = safeApiCall {
                contentApiService.getTopicComments(topicId, commentPage, pageSize)
            }
            // For example, if a refresh starts request 3 while request 2 is in flight, request 2
            // returns early, skips the final flag reset and leaves isLoadingMore to request 3.
            if (requestId != commentRequestId) return@launch
            when (result) {
                is NetworkResult.Success -> {
                    val data = result.data
                    val newItems = data?.list.orEmpty()
                    // Page 1 replaces the list, so a refresh never mixes in items from before the
                    // reset.
                    if (commentPage == 1) {
                        _comments.value = newItems
                    } else {
                        _comments.value = _comments.value + newItems
                    }
                    val total = data?.total
                    // For example, a null total with 4 items on page 1 gives 4; a null total on a
                    // later page keeps the earlier value; a total of -5 becomes 0.
                    _commentTotal.value =
                        total?.coerceAtLeast(0)
                            ?: if (commentPage == 1) newItems.size else _commentTotal.value
                    _hasMore.value = newItems.size >= pageSize
                    // The page advances only on success, so after a failure the next call asks for
                    // the same page again.
                    commentPage++
                }
                is NetworkResult.Error -> {
                    _error.value = "获取评论失败: ${result.exception.message}"
                }
            }
            _isLoadingMore.value = false
        }
    }
    
    /**
     * 获取话题内容
     */
    fun getTopicContents(topicId: String, sort: String = "hot", isRefresh: Boolean = false) {
        if (isRefresh) {
            currentPage = 1
            // The request below uses the sort argument; currentSort changes only here, which is
            // why loadMore passes it back in.
            currentSort = sort
            _topicContents.value = emptyList()
        }
        
        viewModelScope.launch {
            // The first page shows the full-screen loading flag, and later pages show the
            // load-more flag.
            if (currentPage == 1) {
                _isLoading.value = true
            } else {
                _isLoadingMore.value = true
            }
            _error.value = null

            when (val result = safeApiCall { contentApiService.getTopics(topicId, sort, page = currentPage, pageSize = pageSize) }) {
                is NetworkResult.Success -> {
                    val items = result.data?.list ?: emptyList()
                    if (currentPage == 1) {
                        _topicContents.value = items
                    } else {
                        _topicContents.value = _topicContents.value + items
                    }
                    // With a pageSize of 10, a page of exactly 10 items keeps paging on, even if
                    // the next page turns out to be empty.
                    _hasMore.value = items.size >= pageSize
                    currentPage++
                }
                is NetworkResult.Error -> {
                    _error.value = "获取话题内容失败: ${result.exception.message}"
                }
            }

            // Both flags are cleared whichever one was set, so the shared isLoadingMore also reads
            // false to a comment request that may still be running.
            _isLoading.value = false
            _isLoadingMore.value = false
        }
    }
    
    /**
     * 刷新数据
     */
    fun refresh(sort: String = "hot") {
        // With no detail loaded, the content request is made with an empty topic id.
        val topicId = topicDetail.value?.id ?: ""
        getTopicContents(topicId, sort, true)
    }
    
    /**
     * 加载更多
     */
    fun loadMore() {
        // Skips the call while any page load is running or after a short page; both flags are
        // shared with comment paging, so a comment request in flight also blocks this.
        if (!_isLoadingMore.value && _hasMore.value) {
            val topicId = topicDetail.value?.id ?: ""
            getTopicContents(topicId, currentSort, false)
        }
    }
    
    /**
     * 重置状态
     */
    fun resetState() {
        // Comment state, currentSort, commentPage and isSubmitting are left as they are; the next
        // comment refresh resets comment paging.
        _topicDetail.value = null
        _topicContents.value = emptyList()
        _isLoading.value = false
        _isLoadingMore.value = false
        _error.value = null
        _hasMore.value = true
        currentPage = 1
    }

    /**
     * Moments are sent to the server as "topic"; any other stored type is passed through
     * unchanged.
     */
    private fun apiContentType(): String =
        when (detailContentType.lowercase()) {
            "moment", "dynamic" -> "topic"
            else -> detailContentType
        }

    fun likePostDetail(action: String, contentId: String, callback: (Boolean, String?) -> Unit) {
        // The content type comes from the detail currently open, not from the caller.
        likeContent(action, contentId, apiContentType(), callback)
    }

    fun collectPostDetail(action: String, contentId: String, callback: (Boolean, String?) -> Unit) {
        collectContent(action, contentId, apiContentType(), callback)
    }

    /**
     * 点赞 / 取消点赞 评论
     */
    fun likeComment(
        action: String,
        commentId: String,
        callback: (Boolean, String?) -> Unit
    ) {
        // On success the callback gets a null message; on error it gets the exception message or a
        // fixed fallback.
        viewModelScope.launch {
            when (
                val result =
                    safeApiCall {
                        contentApiService.likeComment(
                            commentId = commentId,
                            body = LikeCommentRequest(action = action)
                        )
                    }
            ) {
                is NetworkResult.Success -> callback(true, null)
                is NetworkResult.Error ->
                    callback(false, result.exception.message ?: "操作失败")
            }
        }
    }

    /**
     * 切换评论点赞（不带 action，由服务端翻转）。reqId 标识这次点击，不随请求发送。
     * 失败或服务端拒绝时回调 onFailure（带提示文案）。
     */
    fun toggleCommentLike(
        commentId: String,
        reqId: String,
        onSuccess: (CommentLikeData?) -> Unit,
        onFailure: (String) -> Unit
    ) {
        viewModelScope.launch {
            // runCatching turns a thrown request error into onFailure, while a response that
            // arrives but is not marked as a success is reported through displayMessage with a
            // fallback text.
            val result = runCatching { contentApiService.toggleCommentLike(commentId) }
            result.onSuccess { response ->
                if (response.success) onSuccess(response.data)
                else onFailure(response.displayMessage("点赞失败"))
            }.onFailure { e ->
                onFailure(e.message ?: "点赞失败")
            }
        }
    }

    /**
     * 话题/内容点赞/取消点赞
     */
    fun likeContent(
        action: String,
        contentId: String,
        contentType: String = "topic",
        callback: (Boolean, String?) -> Unit
    ) {
        // Unlike likeComment, this method always passes a message, on success and on failure.
        viewModelScope.launch {
            when (
                val result = safeApiCall {
                    contentApiService.likeContent(
                        LikeContentRequest(
                            action = action,
                            contentId = contentId,
                            contentType = contentType
                        )
                    )
                }
            ) {
                is NetworkResult.Success -> callback(true, "操作成功")
                is NetworkResult.Error -> callback(false, "操作失败: ${result.exception.message}")
            }
        }
    }

    /**
     * 收藏 / 取消收藏（action: collect | uncollect）
     */
    fun collectContent(
        action: String,
        contentId: String,
        contentType: String = "topic",
        callback: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            when (
                val result =
                    safeApiCall {
                        contentApiService.collectContent(
                            CollectContentRequest(
                                action = action,
                                contentId = contentId,
                                contentType = contentType
                            )
                        )
                    }
            ) {
                is NetworkResult.Success -> {
                    // Any action other than "collect" gets the un-collect success text.
                    val successMsg =
                        if (action == "collect") "收藏成功" else "取消收藏成功"
                    callback(true, successMsg)
                }

                is NetworkResult.Error -> {
                    val raw =
                        result.exception.message ?: "网络错误，请稍后重试"
                    // Spaces are removed so that a message such as "已 收藏" still matches the
                    // phrases below.
                    val normalized = raw.replace(" ", "")
                    // An error saying the item is already in the requested state counts as
                    // success; any other action never does.
                    val shouldTreatAsSuccess =
                        when (action) {
                            "collect" ->
                                normalized.contains("已收藏") ||
                                    normalized.contains("已经收藏")

                            "uncollect" ->
                                normalized.contains("未收藏") ||
                                    normalized.contains("没有收藏") ||
                                    normalized.contains("已取消收藏")

                            else -> false
                        }
                    if (shouldTreatAsSuccess) {
                        // The callback still receives the raw server message, not the normalized
                        // one.
                        callback(true, raw)
                    } else {
                        // 其他错误保持原始上报
                        callback(false, raw)
                    }
                }
            }
        }
    }
}
