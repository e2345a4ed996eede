/*
 * Holds the Compose-observable state for a user's profile space, which has three paged lists: that
 * user's feed, the activities they organize and their topics. Each list has its own refresh,
 * load-more and retry flow. A refresh resets that list's page counter and flags and replaces the
 * list. Load-more fetches the next page and appends it, but only while its loading, has-more and
 * error flags allow it. Retry clears the load-more error and calls load-more again. Of the
 * interaction methods, only updateCommentCount and the two deletes change the held lists; the
 * others report an outcome and a message through onResult.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fenvovel.mryq.api.activity.ActivityApiService
import com.fenvovel.mryq.api.content.CollectRequest
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.LikeRequest
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.api.content.UncollectTargetRequest
import com.fenvovel.mryq.api.content.UnlikeTargetRequest
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

import kotlinx.coroutines.launch

class SpaceViewModel : ViewModel() {
    /**
     * Both services are created once per ViewModel instance and reused by every request below.
     */
    internal val contentApiService = NetworkManager.create(ContentApiService::class.java)
    internal val activityApiService = NetworkManager.create(ActivityApiService::class.java)
    private val socialRepository = SocialRemoteRepository()

    // ── Feed（朋友圈）────────────────────────────────────────────────
    internal val pageSize = 20

    /**
     * The setter is internal rather than private, so other code in the module can replace the feed
     * directly.
     */
    var userFeed by mutableStateOf<List<FeedItemData>>(emptyList())
        internal set
    var isRefreshing by mutableStateOf(false)
        private set
    var feedRefreshError by mutableStateOf<String?>(null)
        private set
    var isLoadingMoreFeed by mutableStateOf(false)
        private set
    var feedHasMore by mutableStateOf(true)
        private set
    var feedLoadMoreError by mutableStateOf<String?>(null)
        private set
    /**
     * The last page loaded successfully. It moves forward only after a non-empty load-more page,
     * so a failed or empty request is retried with the same page number.
     */
    private var feedPage = 1

    // ── Activities（活动列表）────────────────────────────────────────
    var activities by mutableStateOf<List<ActivityItem>>(emptyList())
        internal set
    var isLoadingMoreActivities by mutableStateOf(false)
        private set
    var activitiesRefreshError by mutableStateOf<String?>(null)
        private set
    var activitiesHasMore by mutableStateOf(true)
        private set
    var activitiesLoadMoreError by mutableStateOf<String?>(null)
        private set
    private var activitiesPage = 1
    /**
     * The total count from the latest activities response that carried one. Null means the total
     * is unknown, and the page-size guess is used instead.
     */
    private var activitiesTotal: Int? = null

    // ── Topics（话题列表）────────────────────────────────────────────
    var topics by mutableStateOf<List<TopicItem>>(emptyList())
        internal set
    /**
     * Derived from is_collected on the loaded topics and rebuilt in full after each topic load;
     * toggleCollect does not update it.
     */
    var topicCollectedIds by mutableStateOf<Set<String>>(emptySet())
        internal set
    var isLoadingMoreTopics by mutableStateOf(false)
        private set
    var topicsRefreshError by mutableStateOf<String?>(null)
        private set
    var topicsHasMore by mutableStateOf(true)
        private set
    var topicsLoadMoreError by mutableStateOf<String?>(null)
        private set
    private var topicsPage = 1

    /**
     * Both fetchMyActivities and fetchMyTopics set this true at their start and false at their
     * end, with no count of fetches that overlap.
     */
    var isLoadingTab by mutableStateOf(false)
        private set

    // ── Feed loading ─────────────────────────────────────────────────

    fun fetchUserFeed(userId: String, type: String? = null) {
        // Resets paging before the request so the next load-more starts from page 2; type is only
        // logged and is not sent to the server.
        viewModelScope.launch {
            isRefreshing = true
            feedPage = 1
            feedHasMore = true
            feedLoadMoreError = null
            feedRefreshError = null
            Log.d("SpaceViewModel", "GET /content/moments, userId=$userId, page=1, limit=$pageSize, type(ignored)=$type")
            // safeApiCall turns the call into NetworkResult.Success or Error, and this when
            // handles both cases.
            when (val result = safeApiCall { contentApiService.getContentList(page = 1, limit = pageSize, userId = userId) }) {
                is NetworkResult.Success -> {
                    // A null data object or a null list counts as an empty first page.
                    val list = result.data?.list ?: emptyList()
                    Log.d("SpaceViewModel", "获取用户动态成功: ${list.size}, 第一个动态类型: ${list.firstOrNull()?.type}")
                    userFeed = list
                    // A full page means more may exist: 20 items gives true and 13 gives false. If
                    // exactly 20 items exist in all, one extra load-more returns empty and then
                    // sets this false.
                    feedHasMore = list.size >= pageSize
                }
                is NetworkResult.Error -> {
                    Log.e("SpaceViewModel", "获取用户动态失败", result.exception)
                    // On failure the list is cleared and paging stops; this message can be null,
                    // unlike the load-more error.
                    feedRefreshError = result.exception.message
                    userFeed = emptyList()
                    feedHasMore = false
                }
            }
            // Runs after either branch, so the refresh indicator always turns off.
            isRefreshing = false
        }
    }

    fun loadMoreUserFeed(userId: String, type: String? = null) {
        // Skips the call while a load is running, when no pages remain, or after a failed
        // load-more; that error must be cleared, as the retry method does, before paging resumes.
        if (isLoadingMoreFeed || !feedHasMore || feedLoadMoreError != null) return
        viewModelScope.launch {
            // viewModelScope dispatches on Dispatchers.Main.immediate, so when called on the main
            // thread this flag is set before the request suspends.
            isLoadingMoreFeed = true
            feedLoadMoreError = null
            val nextPage = feedPage + 1
            Log.d("SpaceViewModel", "GET /content/moments, userId=$userId, page=$nextPage, limit=$pageSize, type(ignored)=$type")
            when (val result = safeApiCall { contentApiService.getContentList(page = nextPage, limit = pageSize, userId = userId) }) {
                is NetworkResult.Success -> {
                    val list = result.data?.list ?: emptyList()
                    // An empty page ends paging and leaves feedPage unchanged.
                    if (list.isNotEmpty()) {
                        // Appends without removing duplicates; assigning a new list is what
                        // triggers recomposition.
                        userFeed = userFeed + list
                        feedPage = nextPage
                        feedHasMore = list.size >= pageSize
                    } else {
                        feedHasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("SpaceViewModel", "加载更多动态失败", result.exception)
                    // The fallback text keeps the error non-null, which is what makes the guard
                    // block further load-more calls.
                    feedLoadMoreError = result.exception.message ?: "加载失败"
                }
            }
            isLoadingMoreFeed = false
        }
    }

    fun retryLoadMoreUserFeed(userId: String, type: String? = null) {
        // Clears the error first because the guard in loadMoreUserFeed returns early while an
        // error is set.
        feedLoadMoreError = null
        loadMoreUserFeed(userId, type)
    }

    // ── Activities loading ───────────────────────────────────────────

    fun fetchMyActivities(userId: String?) {
        viewModelScope.launch {
            isLoadingTab = true
            activitiesPage = 1
            activitiesHasMore = true
            activitiesTotal = null
            activitiesLoadMoreError = null
            activitiesRefreshError = null
            // A null userId is passed through as a null organizer_id.
            when (val result = safeApiCall { activityApiService.getActivities(page = 1, limit = pageSize, organizer_id = userId) }) {
                is NetworkResult.Success -> {
                    val data = result.data
                    activities = data?.list ?: emptyList()
                    activitiesTotal = data?.total
                    val total = activitiesTotal
                    // When the total is known, the loaded count is compared with it: total 45 with
                    // 20 loaded gives true. Without a total, a full page means more may exist.
                    activitiesHasMore = if (total != null) activities.size < total else activities.size >= pageSize
                }
                is NetworkResult.Error -> {
                    activities = emptyList()
                    activitiesHasMore = false
                    activitiesRefreshError = result.exception.message
                }
            }
            isLoadingTab = false
        }
    }

    fun loadMoreMyActivities(userId: String) {
        if (isLoadingMoreActivities || !activitiesHasMore || activitiesLoadMoreError != null) return
        viewModelScope.launch {
            isLoadingMoreActivities = true
            activitiesLoadMoreError = null
            val nextPage = activitiesPage + 1
            when (val result = safeApiCall { activityApiService.getActivities(page = nextPage, limit = pageSize, organizer_id = userId) }) {
                is NetworkResult.Success -> {
                    val data = result.data
                    val newList = data?.list ?: emptyList()
                    if (newList.isNotEmpty()) {
                        activities = activities + newList
                        activitiesPage = nextPage
                        // Keeps the earlier total if this response leaves it out.
                        activitiesTotal = data?.total ?: activitiesTotal
                        val total = activitiesTotal
                        // Example: total 45, and after the third page 45 are loaded, so this is
                        // false. Without a total, only the size of the new page decides.
                        activitiesHasMore = if (total != null) activities.size < total else newList.size >= pageSize
                    } else {
                        activitiesHasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("SpaceViewModel", "加载更多活动失败", result.exception)
                    activitiesLoadMoreError = result.exception.message ?: "加载失败"
                }
            }
            isLoadingMoreActivities = false
        }
    }

    fun retryLoadMoreMyActivities(userId: String) {
        activitiesLoadMoreError = null
        loadMoreMyActivities(userId)
    }

    // ── Topics loading ───────────────────────────────────────────────

    fun fetchMyTopics(userId: String?) {
        viewModelScope.launch {
            isLoadingTab = true
            topicsPage = 1
            topicsHasMore = true
            topicsLoadMoreError = null
            topicsRefreshError = null
            when (val result = safeApiCall { contentApiService.getTopics(page = 1, limit = pageSize, uid = userId) }) {
                is NetworkResult.Success -> {
                    topics = result.data?.list ?: emptyList()
                    // Collects the topic_id of every topic whose is_collected is true; both null
                    // and false are left out.
                    topicCollectedIds = topics.filter { it.is_collected == true }.map { it.topic_id }.toSet()
                    topicsHasMore = topics.size >= pageSize
                }
                is NetworkResult.Error -> {
                    topics = emptyList()
                    topicCollectedIds = emptySet()
                    topicsHasMore = false
                    topicsRefreshError = result.exception.message
                }
            }
            isLoadingTab = false
        }
    }

    fun loadMoreMyTopics(userId: String) {
        if (isLoadingMoreTopics || !topicsHasMore || topicsLoadMoreError != null) return
        viewModelScope.launch {
            isLoadingMoreTopics = true
            topicsLoadMoreError = null
            val nextPage = topicsPage + 1
            when (val result = safeApiCall { contentApiService.getTopics(page = nextPage, limit = pageSize, uid = userId) }) {
                is NetworkResult.Success -> {
                    val newList = result.data?.list ?: emptyList()
                    if (newList.isNotEmpty()) {
                        topics = topics + newList
                        // Rebuilt from the whole combined list, not just the new page.
                        topicCollectedIds = topics.filter { it.is_collected == true }.map { it.topic_id }.toSet()
                        topicsPage = nextPage
                        // Topics use only the page-size guess; no total is read for this list.
                        topicsHasMore = newList.size >= pageSize
                    } else {
                        topicsHasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("SpaceViewModel", "加载更多话题失败", result.exception)
                    topicsLoadMoreError = result.exception.message ?: "加载失败"
                }
            }
            isLoadingMoreTopics = false
        }
    }

    fun retryLoadMoreMyTopics(userId: String) {
        topicsLoadMoreError = null
        loadMoreMyTopics(userId)
    }

    // ── Interaction actions ──────────────────────────────────────────

    fun toggleLike(contentType: String, contentId: String, isLiked: Boolean, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // isLiked is the caller's current state: true sends unlike and false sends like. Nothing
        // held here changes, so the caller must update its UI from onResult.
        viewModelScope.launch {
            if (isLiked) {
                // The unlike call takes contentId both as its first argument and inside the
                // request body; contentType is not used in this branch.
                when (val result = safeApiCall { contentApiService.unlike(contentId, UnlikeTargetRequest(contentId)) }) {
                    is NetworkResult.Success -> onResult(true, "已取消点赞")
                    is NetworkResult.Error -> onResult(false, result.exception.message ?: "取消点赞失败")
                }
            } else {
                when (val result = safeApiCall { contentApiService.like(LikeRequest(contentType = contentType, contentId = contentId)) }) {
                    is NetworkResult.Success -> onResult(true, "点赞成功")
                    is NetworkResult.Error -> onResult(false, result.exception.message ?: "点赞失败")
                }
            }
        }
    }

    fun toggleCollect(contentType: String, contentId: String, isCollected: Boolean, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            if (isCollected) {
                // Same pattern as toggleLike: the current isCollected value picks uncollect or
                // collect, and topicCollectedIds is left unchanged.
                when (val result = safeApiCall { contentApiService.uncollect(contentId, UncollectTargetRequest(contentId)) }) {
                    is NetworkResult.Success -> onResult(true, "已取消收藏")
                    is NetworkResult.Error -> onResult(false, result.exception.message ?: "取消收藏失败")
                }
            } else {
                when (val result = safeApiCall { contentApiService.collect(CollectRequest(contentType = contentType, contentId = contentId)) }) {
                    is NetworkResult.Success -> onResult(true, "收藏成功")
                    is NetworkResult.Error -> onResult(false, result.exception.message ?: "收藏失败")
                }
            }
        }
    }

    fun updateCommentCount(contentType: String, contentId: String, count: Int? = null) {
        // A given count sets that exact value, and a null count adds one. "activity" updates the
        // activities list; "topic" updates both topics and feed entries with that id; any other
        // type changes nothing.
        if (contentType == "activity") {
            activities = activities.map {
                if (it.activity_id == contentId) {
                    // Falls back from the top-level count to stats and then to 0. For example,
                    // comment_count null, stats.comment_count 4 and count null give 5 in both
                    // fields; if stats is null it stays null.
                    val current = it.comment_count ?: it.stats?.comment_count ?: 0
                    val newCount = count ?: (current + 1)
                    it.copy(comment_count = newCount, stats = it.stats?.copy(comment_count = newCount))
                } else it
            }
        } else if (contentType == "topic") {
            topics = topics.map { if (it.topic_id == contentId) it.copy(comment_count = count ?: (it.comment_count + 1)) else it }
            // Feed entries are matched by id against the topic id, so a topic shown in the feed
            // gets the same count.
            userFeed = userFeed.map { if (it.id == contentId) it.copy(comment_count = count ?: (it.comment_count + 1)) else it }
        }
    }

    fun followUser(userId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // The repository already returns a NetworkResult, so no safeApiCall wrapper is used
            // here.
            when (val result = socialRepository.followUser(userId)) {
                is NetworkResult.Success -> onResult(true, "关注成功")
                is NetworkResult.Error -> onResult(false, result.exception.message ?: "网络错误，请稍后重试")
            }
        }
    }

    fun unfollowUser(userId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val result = socialRepository.unfollowUser(userId)) {
                is NetworkResult.Success -> onResult(true, "取消关注成功")
                is NetworkResult.Error -> onResult(false, result.exception.message ?: "网络错误，请稍后重试")
            }
        }
    }

    // ── Delete ───────────────────────────────────────────────────────

    fun deleteMoment(momentId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // The moment leaves the local feed only after the server reports success; on failure
            // the list is unchanged.
            when (val result = safeApiCall { contentApiService.deleteMoment(momentId) }) {
                is NetworkResult.Success -> {
                    userFeed = userFeed.filter { it.id != momentId }
                    onResult(true, "删除成功")
                }
                is NetworkResult.Error -> onResult(false, result.exception.message ?: "删除失败")
            }
        }
    }

    fun deleteTopic(topicId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val result = safeApiCall { contentApiService.deleteTopic(topicId) }) {
                is NetworkResult.Success -> {
                    topics = topics.filter { it.topic_id != topicId }
                    // The deleted topic is also removed from feed entries that share its id.
                    userFeed = userFeed.filter { it.id != topicId }
                    onResult(true, "删除成功")
                }
                is NetworkResult.Error -> onResult(false, result.exception.message ?: "删除失败")
            }
        }
    }
}
