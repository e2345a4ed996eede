/*
 * View-model state for an interest screen: a sorted, paged activity list, nearby activities,
 * recommended friends, topics, hot topics, interest courses and local follow flags, all held in
 * Compose state that the UI reads. Each load method launches a coroutine in viewModelScope, calls
 * a repository or API service that returns NetworkResult, and writes Success data into those
 * fields; errors are logged and, for some plain refreshes, kept as a message string. The paired
 * refresh/loadMore and refreshNearbyActivities calls share page counters, sort and has-more flags,
 * so a refresh resets them before next pages continue from them. Action methods report back only
 * through onResult callbacks. Construction starts refresh(sort = "hot").
 */
package com.fenvovel.mryq.ui.feature.interest

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.content.HotTopicItem
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.api.interest.FriendRecommendItem
import com.fenvovel.mryq.api.interest.InterestApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.FriendRemoteRepository
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.launch

class InterestViewModel : ViewModel() {

    /**
     * Serves the sorted activity list, nearby activities, interest courses, registration, likes
     * and collects; internal, so the rest of the module can use it directly.
     */
    internal val repository = ActivityRemoteRepository()
    internal val socialRepository = SocialRemoteRepository()
    private val friendRepository = FriendRemoteRepository()

    // 公开的 activities 列表，供外部访问
    var activities by mutableStateOf<List<ActivityItem>>(emptyList())
        private set
    var nearbyActivities by mutableStateOf<List<ActivityItem>>(emptyList())
        /**
         * Setters are internal, so code in the same module may write this list and the paging
         * flags below next to refreshNearbyActivities.
         */
        internal set
    var isNearbyActivitiesRefreshing by mutableStateOf(false)
        internal set
    var isNearbyActivitiesLoadingMore by mutableStateOf(false)
        internal set
    var nearbyActivitiesHasMore by mutableStateOf(true)
        internal set
    /** 关注/取关请求进行中的作者 id，避免重复点击 */
    var busyFollowUserIds by mutableStateOf<Set<String>>(emptySet())
        internal set
    /** 作者 id 对应的关注状态：true=已关注，false=未关注 */
    internal val followingPublisherById = mutableStateMapOf<String, Boolean>()

    // 附近的朋友
    var nearbyFriends by mutableStateOf<List<FriendRecommendItem>>(emptyList())
        private set
    var nearbyFriendsRefreshError by mutableStateOf<String?>(null)
        private set

    var topics by mutableStateOf<List<TopicItem>>(emptyList())
        private set
    /** 热门话题 */
    var hotTopics by mutableStateOf<List<HotTopicItem>>(emptyList())
        private set

    internal val contentApiService = com.fenvovel.mryq.network.NetworkManager.create(com.fenvovel.mryq.api.content.ContentApiService::class.java)
    internal val interestApiService = NetworkManager.create(InterestApiService::class.java)

    // 推荐活动
    var recommendedActivities by mutableStateOf<List<ActivityItem>>(emptyList())
        private set

    /**
     * 刷新热门话题
     */
    fun refreshHotTopics() {
        // There is no in-flight guard: overlapping calls each write hotTopics and the last to
        // finish wins. On Error the previous list is kept.
        viewModelScope.launch {
            Log.d("InterestViewModel", "开始刷新热门话题")
            when (val result = safeApiCall { contentApiService.getHotTopicList() }) {
                is NetworkResult.Success -> {
                    val data = result.data
                    Log.d("InterestViewModel", "获取热门话题成功: ${data?.list?.size ?: 0}")
                    hotTopics = data?.list ?: emptyList()
                }
                is NetworkResult.Error -> {
                    Log.e("InterestViewModel", "获取热门话题失败", result.exception)
                }
            }
        }
    }

    /**
     * 刷新话题列表
     * 每次刷新时自动从API获取最新数据
     */
    fun refreshTopics() {
        viewModelScope.launch {
            Log.d("InterestViewModel", "开始获取话题列表")
            when (val result = safeApiCall { contentApiService.getTopicList() }) {
                is NetworkResult.Success -> {
                    val data = result.data
                    Log.d("InterestViewModel", "获取话题列表成功: ${data?.list?.size ?: 0}")
                    // 将API返回的HotTopicItem转换为UI层需要的TopicItem
                    topics = data?.list?.map { topicListItem ->
                        TopicItem(
                            topic_id = topicListItem.topic_id,
                            title = topicListItem.title,
                            description = "",
                            stats_participants = topicListItem.stats.view_count,  // 用浏览量作为参与者数
                            stats_discussions = topicListItem.stats.comment_count,
                            stats_likes = topicListItem.stats.like_count,
                            stats_shares = topicListItem.stats.share_count,
                            trending_score = topicListItem.stats.view_count,  // 用浏览量作为热度分数
                            status = "active",
                            type = "1",
                            category = "discussion",
                            created_at = topicListItem.created_at,
                            updated_at = topicListItem.created_at
                        )
                    } ?: emptyList()
                }
                is NetworkResult.Error -> {
                    Log.e("InterestViewModel", "获取话题列表失败", result.exception)
                }
            }
        }
    }

    fun refreshRecommendedActivities() {
            viewModelScope.launch {
            // Requests page 1 with limit 1. Error results are ignored, so the previous
            // recommendations stay in place.
            val result = repository.getActivities(limit = 1, page = 1)
            if (result is NetworkResult.Success) {
                recommendedActivities = result.data?.list ?: emptyList()
            }
        }
    }

    fun isFollowingPublisher(userId: String): Boolean? {
        // Trimmed the same way as toggleFollowPublisher, so " u1" and "u1" read the same entry.
        return followingPublisherById[userId.trim()]
    }

    /**
     * 切换对发布者的关注状态
     */
    fun toggleFollowPublisher(
        userId: String,
        isCurrentlyFollowing: Boolean,
        onResult: (isFollowing: Boolean, message: String) -> Unit,
    ) {
        // A blank id fails at once through onResult; a second toggle for an id already in
        // busyFollowUserIds returns without calling onResult at all.
        val key = userId.trim()
        if (key.isBlank()) {
            onResult(false, "用户ID为空")
            return
        }
        if (key in busyFollowUserIds) return
        busyFollowUserIds = busyFollowUserIds + key
        viewModelScope.launch {
            // The new state is the inverse of the caller's isCurrentlyFollowing, not of the map
            // entry, and it is set in followingPublisherById after a 500 ms delay.
            kotlinx.coroutines.delay(500)
            val willFollow = !isCurrentlyFollowing
            followingPublisherById[key] = willFollow
            onResult(willFollow, "测试测试测试")
            // The id leaves the busy set only after onResult has run, so the UI can take new taps
            // for this author from then on.
            busyFollowUserIds = busyFollowUserIds - key
        }
    }

    // 兴趣课程列表
    var interestCourses by mutableStateOf<List<InterestCourseItem>>(emptyList())
        private set
    
    var isRefreshing by mutableStateOf(false)
        private set
    /**
     * 刷新失败时的错误信息，每次刷新开始时清空。
     */
    var refreshError by mutableStateOf<String?>(null)
        private set
    var nearbyRefreshError by mutableStateOf<String?>(null)
        internal set
    var isLoadingMore by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(true)
        private set
    var currentNearbyPage by mutableStateOf(1)
        internal set
    var totalNearbyPages by mutableStateOf(1)
        internal set
    var currentNearbyFriendPage by mutableStateOf(1)
        private set
    /**
     * Plain (non-next-batch) nearby refreshes increment this; a next-batch load captures the value
     * at its start and drops its result if it has changed by the time the response arrives.
     */
    private var nearbyActivitiesGeneration = 0
    var totalNearbyFriendPages by mutableStateOf(1)
        private set
    /**
     * Last page appended to activities; loadMore requests currentPage + 1 and advances this only
     * on a non-empty success.
     */
    private var currentPage = 1
    private val pageSize = 10
    /**
     * refresh overwrites this with its argument, including null when called with no sort, and
     * loadMore reuses it so later pages keep the order of the last refresh.
     */
    private var currentSort: String? = "hot"

    /**
     * Must stay below the state fields refresh reads, since Kotlin runs property initializers and
     * init blocks in textual order.
     */
    init {
        Log.d("InterestViewModel", "ViewModel 初始化")
        refresh(sort = "hot")
    }

    /**
     * 加载兴趣课程列表
     */
    fun loadInterestCourses() {
        Log.d("InterestViewModel", "开始加载兴趣课程")
        viewModelScope.launch {
            try {
                // Always fetches page 1 with limit 20 and replaces interestCourses; there is no
                // paging for courses.
                val result = repository.getInterestCourses(page = 1, limit = 20)
                Log.d("InterestViewModel", "兴趣课程API响应结果: $result")
                
                when (result) {
                    is NetworkResult.Success -> {
                        val data = result.data
                        Log.d("InterestViewModel", "获取到兴趣课程数据，数量: ${data.courses.size}")
                        interestCourses = data.courses
                    }
                    is NetworkResult.Error -> {
                        Log.e("InterestViewModel", "获取兴趣课程异常", result.exception)
                    }
                }
            } catch (e: Exception) {
                Log.e("InterestViewModel", "获取兴趣课程异常", e)
            }
        }
    }

    fun refresh(sort: String? = null) {
        // Ignored while a refresh is running; the flag is set inside the coroutine and cleared at
        // its end on both outcomes.
        if (isRefreshing) return

        viewModelScope.launch {
            isRefreshing = true
            currentPage = 1
            currentSort = sort
            // 清空现有数据，准备接收新数据
            activities = emptyList()
            refreshError = null
            Log.d("InterestViewModel", "刷新活动列表: page=${currentPage}, sort=${currentSort}")
            
            when (val result = repository.getActivities(sort = currentSort, limit = pageSize, page = currentPage)) {
                is NetworkResult.Success -> {
                    Log.d("InterestViewModel", "API返回: total=${result.data?.total}, listSize=${result.data?.list?.size}")
                    result.data?.let { data ->
                        activities = data.list
                        // Example: total 25 and 10 items gives true; total 10 and 10 items gives
                        // false. hasMore is left as is when Success carries no data.
                        hasMore = activities.size < data.total
                        Log.d("InterestViewModel", "刷新后activities数量: ${activities.size}")
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("InterestViewModel", "请求失败", result.exception)
                    refreshError = result.exception.message
                }
            }
            isRefreshing = false
        }
    }

    fun loadMore() {
        // After any loadMore error hasMore is false, and it only turns true again through a
        // refresh that succeeds with data.
        if (isLoadingMore || !hasMore) return
        
        viewModelScope.launch {
            isLoadingMore = true
            val page = currentPage + 1
            Log.d("InterestViewModel", "开始加载下一页: $page")
            
            when (val result = repository.getActivities(sort = currentSort, limit = pageSize, page = page)) {
                is NetworkResult.Success -> {
                    Log.d("InterestViewModel", "加载成功: listSize=${result.data?.list?.size ?: 0}")
                    result.data?.let { data ->
                        if (data.list.isNotEmpty()) {
                            // Appended without de-duplication, unlike mergeActivities. Example
                            // with total 25: page 2 gives 20 < 25, still true; page 3 adds 5, 25 <
                            // 25 is false.
                            activities = activities + data.list
                            currentPage = page
                            hasMore = activities.size < data.total
                        } else {
                            // An empty page ends paging even when total says more exist, so a
                            // server total that is too high cannot make loadMore repeat forever.
                            hasMore = false
                        }
                    } ?: run {
                        hasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("InterestViewModel", "加载更多失败", result.exception)
                    hasMore = false
                }
            }
            isLoadingMore = false
        }
    }
    
    fun registerActivity(activityId: String, body: Map<String, String>? = null, onResult: (Boolean, String) -> Unit) {
        Log.d("InterestViewModel", "开始报名，活动ID: $activityId")
        viewModelScope.launch {
            try {
                // body is passed through unchanged and may be null. Both Error results and thrown
                // exceptions reach onResult(false, …), with the exception message or a default
                // text.
                val result = repository.registerActivity(activityId, body)
                Log.d("InterestViewModel", "报名请求完成，结果: $result")
                when (result) {
                    is NetworkResult.Success -> {
                        Log.d("InterestViewModel", "报名成功")
                        onResult(true, "报名成功")
                    }
                    is NetworkResult.Error -> {
                        val errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("InterestViewModel", "报名失败，错误: $errorMessage")
                        onResult(false, errorMessage)
                    }
                }
            } catch (e: Exception) {
                Log.e("InterestViewModel", "报名异常", e)
                onResult(false, e.message ?: "网络错误，请稍后重试")
            }
        }
    }
    
    fun followUser(userId: String, onResult: (Boolean, String) -> Unit) {
        Log.d("InterestViewModel", "开始关注用户，用户ID: $userId")
        viewModelScope.launch {
            try {
                // Neither this nor unfollowUser touches followingPublisherById or
                // busyFollowUserIds; callers must keep follow state themselves.
                val result = socialRepository.followUser(userId)
                Log.d("InterestViewModel", "关注请求完成，结果: $result")
                when (result) {
                    is NetworkResult.Success -> {
                        Log.d("InterestViewModel", "关注成功")
                        onResult(true, "关注成功")
                    }
                    is NetworkResult.Error -> {
                        val errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("InterestViewModel", "关注失败，错误: $errorMessage")
                        onResult(false, errorMessage)
                    }
                }
            } catch (e: Exception) {
                Log.e("InterestViewModel", "关注异常", e)
                onResult(false, e.message ?: "网络错误，请稍后重试")
            }
        }
    }

    fun unfollowUser(userId: String, onResult: (Boolean, String) -> Unit) {
        Log.d("InterestViewModel", "开始取消关注用户，用户ID: $userId")
        viewModelScope.launch {
            try {
                val result = socialRepository.unfollowUser(userId)
                Log.d("InterestViewModel", "取消关注请求完成，结果: $result")
                when (result) {
                    is NetworkResult.Success -> {
                        Log.d("InterestViewModel", "取消关注成功")
                        onResult(true, "取消关注成功")
                    }
                    is NetworkResult.Error -> {
                        val errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("InterestViewModel", "取消关注失败，错误: $errorMessage")
                        onResult(false, errorMessage)
                    }
                }
            } catch (e: Exception) {
                Log.e("InterestViewModel", "取消关注异常", e)
                onResult(false, e.message ?: "网络错误，请稍后重试")
            }
        }
    }

    fun refreshNearbyActivities(isNextBatch: Boolean = false) {
        // A plain refresh is skipped only while another refresh runs. It may start during a
        // next-batch load; that batch's results are then discarded.
        if (!isNextBatch && isNearbyActivitiesRefreshing) return
        // Next batches also wait for any refresh or load-more in progress and stop once the last
        // page has been reached.
        if (isNextBatch && (isNearbyActivitiesLoadingMore || isNearbyActivitiesRefreshing || !nearbyActivitiesHasMore)) return

        // Coordinates are read once, before the coroutine, so both the request and its page number
        // belong to the same call.
        val (lat, lng) = AuthStorage.resolveLatLngStrings()
        // Example: generation 3, a next batch starts with 3, then a plain refresh makes it 4; when
        // the batch finishes it sees 3 != 4 and returns without touching the list or page
        // counters.
        val generation = if (isNextBatch) nearbyActivitiesGeneration else ++nearbyActivitiesGeneration
        if (isNextBatch) {
            // Set before launch so a second next-batch call made right after this one is already
            // rejected by the guard above.
            isNearbyActivitiesLoadingMore = true
        }

        val size = 10
        viewModelScope.launch {
            if (!isNextBatch) {
                isNearbyActivitiesRefreshing = true
                nearbyRefreshError = null
            }
            // A plain refresh restarts at page 1 and replaces the list; a next batch fetches the
            // page after the last one applied and merges.
            val page = if (isNextBatch) currentNearbyPage + 1 else 1
            val result = repository.getNearbyActivities(lat, lng, page = page, limit = size)
            // Only next batches check the generation; a plain refresh always applies its own
            // result.
            if (isNextBatch && generation != nearbyActivitiesGeneration) {
                isNearbyActivitiesLoadingMore = false
                return@launch
            }
            when (result) {
                is NetworkResult.Success -> {
                    val items = result.data?.list ?: emptyList()
                    val total = result.data?.total ?: 0
                    nearbyActivities = if (isNextBatch) mergeActivities(nearbyActivities, items) else items
                    currentNearbyPage = page
                    // Ceiling division: total 25 with size 10 gives (25 + 9) / 10 = 3 pages; a
                    // total of 0 counts as 1 page.
                    totalNearbyPages = if (total > 0) (total + size - 1) / size else 1
                    // An empty page stops paging even if page < totalNearbyPages.
                    nearbyActivitiesHasMore = items.isNotEmpty() && page < totalNearbyPages
                }
                is NetworkResult.Error -> {
                    Log.e("InterestViewModel", "获取附近活动失败", result.exception)
                    // Errors from next batches are only logged; nearbyRefreshError reflects plain
                    // refreshes alone.
                    if (!isNextBatch) nearbyRefreshError = result.exception.message
                }
            }
            // Both flags are cleared on every path that gets here, whichever kind of load ran.
            isNearbyActivitiesRefreshing = false
            isNearbyActivitiesLoadingMore = false
        }
    }

    internal fun mergeActivities(existing: List<ActivityItem>, incoming: List<ActivityItem>): List<ActivityItem> {
        // Returns the existing list itself when nothing arrives, so the state is reassigned with
        // the same instance.
        if (incoming.isEmpty()) return existing
        // Keeps existing order and appends incoming items whose activity_id is new, also dropping
        // repeats inside incoming. Example: existing [a, b], incoming [b, c, c] gives [a, b, c].
        val seen = existing.map { it.activity_id }.toMutableSet()
        val merged = existing.toMutableList()
        incoming.forEach { item ->
            if (seen.add(item.activity_id)) {
                merged += item
            }
        }
        return merged
    }

    // 刷新/加载附近朋友
    fun refreshNearbyFriends(isNextBatch: Boolean = false) {
        // A plain refresh restarts at page 1; a next batch uses whatever page the last success
        // stored.
        if (!isNextBatch) {
            currentNearbyFriendPage = 1
            nearbyFriendsRefreshError = null
        }
        
        viewModelScope.launch {
            Log.d("InterestViewModel", "开始获取推荐趣友，当前页码: $currentNearbyFriendPage, 是否为下一批: $isNextBatch")
            val result = safeApiCall {
                // currentNearbyFriendPage is read when the coroutine runs, not captured at call
                // time.
                interestApiService.getRecommendFriends(
                    page = currentNearbyFriendPage,
                    size = 10
                )
            }
            Log.d("InterestViewModel", "获取推荐趣友 API 结果: $result")
            when (result) {
                is NetworkResult.Success -> {
                    val body = result.data
                    val items = body?.list ?: emptyList()
                    if (items.isNotEmpty()) {
                        Log.d("InterestViewModel", "获取推荐趣友成功，数量: ${items.size}")
                        // Each batch replaces the list rather than appending. With has_more the
                        // next call asks for the following page, otherwise paging wraps back to
                        // page 1, so repeated next batches cycle through the pages.
                        nearbyFriends = items
                        currentNearbyFriendPage = if (body?.has_more == true) currentNearbyFriendPage + 1 else 1
                    } else {
                        // An empty page past page 1 restarts from page 1 once; an empty page 1
                        // leaves nearbyFriends unchanged and does not recurse again.
                        if (currentNearbyFriendPage > 1) {
                            // 已翻到末尾，从第一页重新获取
                            currentNearbyFriendPage = 1
                            refreshNearbyFriends(false)
                        }
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("InterestViewModel", "获取推荐趣友发生网络错误", result.exception)
                    // Errors during next batches are only logged, so an earlier refresh error
                    // message is neither set nor cleared by them.
                    if (!isNextBatch) nearbyFriendsRefreshError = result.exception.message
                }
            }
        }
    }

    /**
     * 点赞/取消点赞
     * @param action 操作类型，like 为点赞
     * @param contentType 内容类型
     * @param contentId 内容ID
     * @param onResult 回调，参数为是否成功和消息
     */
    fun likeContent(
        action: String,
        contentType: String,
        contentId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        Log.d("InterestViewModel", "点赞/取消点赞: action=$action, contentType=$contentType, contentId=$contentId")
        viewModelScope.launch {
            try {
                // Any exception thrown out of the call is caught below and reported as a failure
                // through onResult.
                when (val result = repository.likeContent(action, contentType, contentId)) {
                    is NetworkResult.Success -> {
                        // Only the exact action "like" gives the like message; every other action
                        // value is reported as an unlike.
                        val message = if (action == "like") "点赞成功" else "取消点赞"
                        onResult(true, message)
                    }
                    is NetworkResult.Error -> {
                        val errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("InterestViewModel", "点赞失败，错误: $errorMessage")
                        onResult(false, errorMessage)
                    }
                }
            } catch (e: Exception) {
                Log.e("InterestViewModel", "点赞异常", e)
                onResult(false, e.message ?: "网络错误，请稍后重试")
            }
        }
    }

    /**
     * 收藏/取消收藏
     * @param action 操作类型，collect 为收藏
     * @param contentType 内容类型
     * @param contentId 内容ID
     * @param onResult 回调，参数为是否成功和消息
     */
    fun collectContent(
        action: String,
        contentType: String,
        contentId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        Log.d("InterestViewModel", "收藏/取消收藏: action=$action, contentType=$contentType, contentId=$contentId")
        viewModelScope.launch {
            try {
                when (val result = repository.collectContent(action, contentType, contentId)) {
                    is NetworkResult.Success -> {
                        // Only the exact action "collect" gives the collect message; every other
                        // action value is reported as an uncollect.
                        val message = if (action == "collect") "收藏成功" else "取消收藏"
                        onResult(true, message)
                    }
                    is NetworkResult.Error -> {
                        val errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                        Log.e("InterestViewModel", "收藏失败，错误: $errorMessage")
                        onResult(false, errorMessage)
                    }
                }
            } catch (e: Exception) {
                Log.e("InterestViewModel", "收藏异常", e)
                onResult(false, e.message ?: "网络错误，请稍后重试")
            }
        }
    }
}
