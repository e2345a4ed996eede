/*
 * Backs the friends and nearby screens with Compose state: the paged friend list, a paged stream
 * of nearby feeds, a nearby tab of people, activities and group chats, user search with friend
 * requests, and like, collect and follow toggles. Each public action launches a coroutine in
 * viewModelScope, calls a repository or ContentApiService through NetworkResult, and writes the
 * outcome into observable fields that the UI reads. userFeeds is shared by refresh, load-more
 * merging and the local updaters that patch one feed after a successful toggle. Paging cursors
 * such as currentNearbyPage must be set before the loader that reads them runs. Busy flags and id
 * sets stop duplicate requests.
 */
package com.fenvovel.mryq.ui.feature.interest.model

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.NearbyContentItem
import com.fenvovel.mryq.api.content.mergeSpringFestivalLikeCount
import com.fenvovel.mryq.api.friend.FriendItem
import com.fenvovel.mryq.api.friend.FriendRelationStatus
import com.fenvovel.mryq.api.friend.NearbyFriendItem
import com.fenvovel.mryq.api.friend.UserSearchItem
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.FriendRemoteRepository
import com.fenvovel.mryq.data.repository.ImRemoteRepository
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.authorUserIdOrNull
import com.fenvovel.mryq.ui.components.contentIdOrNull
import com.fenvovel.mryq.ui.components.feedInteractionContentType
import com.fenvovel.mryq.ui.components.isSpringFestivalFeed
import com.fenvovel.mryq.ui.components.normalizeFeedAuthors
import com.fenvovel.mryq.ui.feature.FriendsCircle.NearbyContentFilter
import com.fenvovel.mryq.ui.feature.profile.UserFollowStateStore
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 好友列表与圈子动态 ViewModel */
class FriendViewModel : ViewModel() {
    private val repository = FriendRemoteRepository()
    private val activityRepository = ActivityRemoteRepository()
    private val imRepository = ImRemoteRepository()
    /**
     * These two are internal rather than private, so other code in the module can reach them.
     * LikeContentCall and CollectContentCall are constructed with this ViewModel.
     */
    internal val socialRepository = SocialRemoteRepository()
    internal val contentApiService = NetworkManager.create(ContentApiService::class.java)
    
    // 基础状态
    var friends by mutableStateOf<List<FriendItem>>(emptyList())
        private set
    /**
     * Holds only one page of nearby people at a time; loadNearbyFriendsInternal replaces the whole
     * list instead of appending to it.
     */
    var nearbyFriends by mutableStateOf<List<NearbyFriendItem>>(emptyList())
        internal set
    var nearbyActivityItems by mutableStateOf<List<NearbyContentItem>>(emptyList())
        internal set
    var nearbyGroupItems by mutableStateOf<List<NearbyContentItem>>(emptyList())
        internal set
    var userFeeds by mutableStateOf<List<FeedItemData>>(emptyList())
        private set
    /**
     * Guards refresh() only. The nearby and feed loads that refresh starts run in their own
     * coroutines and have their own flags.
     */
    var isRefreshing by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    /**
     * True while fewer friends are loaded than the server total; an empty page also sets it to
     * false.
     */
    var hasMore by mutableStateOf(true)
        private set
    /**
     * Written only by the friend-list calls in refresh and loadMore. Nearby, feed and search
     * failures use their own error fields.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /** 动态列表刷新失败 */
    var feedsRefreshError by mutableStateOf<String?>(null)
        private set
    /** 附近好友加载失败 */
    var nearbyFriendsError by mutableStateOf<String?>(null)
        internal set
    /** 附近活动加载失败 */
    var nearbyContentError by mutableStateOf<String?>(null)
        internal set
    var nearbyGroupsError by mutableStateOf<String?>(null)
        internal set
    /**
     * The last radius given to loadNearbyTab, reused as the default for later calls. A null or
     * non-positive value sends no radius for nearby people, but groups receive the raw value.
     */
    var nearbyRadiusKm by mutableStateOf<Int?>(null)
        internal set
    
    // 分页参数（好友分页）
    private var currentPage = 1
    private val pageSize = 10
    
    // 特定动态分页参数（独立分页）
    internal var currentFeedPage = 1
    internal val feedPageSize = 20
    
    // 刷新状态（特定动态独立刷新状态）
    var isFeedsRefreshing by mutableStateOf(false)
        private set
    /**
     * Set by every loadNearbyTab call but checked only when fromPullRefresh is true, so non-pull
     * loads can overlap.
     */
    var isNearbyRefreshing by mutableStateOf(false)
        internal set
    var isLoadingMoreFeeds by mutableStateOf(false)
        private set
    var feedsHasMore by mutableStateOf(true)
        private set
    
    // 附近的人相关参数
    var currentNearbyPage by mutableStateOf(1)
        internal set
    var totalNearbyPages by mutableStateOf(1)
        private set
    
    // 探索页：用户搜索
    var friendSearchResults by mutableStateOf<List<FriendSearchResultItem>>(emptyList())
        private set
    var isFriendSearching by mutableStateOf(false)
        private set
    var friendSearchError by mutableStateOf<String?>(null)
        private set
    /** 正在发送申请的 userId 集合，避免重复点击 */
    var addingFriendIds by mutableStateOf<Set<String>>(emptySet())
        private set
    /** 本次会话内已成功提交申请的 userId */
    var addedFriendIds by mutableStateOf<Set<String>>(emptySet())
        private set
    /** 添加好友操作结果提示（true=成功 false=失败），UI 消费后应调用 [clearFriendAddToast] */
    var friendAddToast by mutableStateOf<Pair<Boolean, String>?>(null)
        private set
    
    /** 用户关注状态缓存 - userId -> isFollowing */
    var followStates by mutableStateOf<Map<String, Boolean>>(emptyMap())
        private set
    
    /** 正在提交关注/取关的用户ID集合 */
    var busyFollowUserIds by mutableStateOf<Set<String>>(emptySet())
        internal set
    
    /**
     * 加载用户动态
     */
    fun loadUserFeeds() {
        // Delegates to refreshUserFeeds, so the first load and later refreshes share its guard and
        // both start again at page 1.
        refreshUserFeeds()
    }

    /**
     * 刷新用户动态（获取最新数据）
     */
    fun refreshUserFeeds() {
        // viewModelScope runs on Dispatchers.Main.immediate, so a call from the main thread sets
        // isFeedsRefreshing before launch returns, and an immediate second call stops here.
        if (isFeedsRefreshing) return
        viewModelScope.launch {
            isFeedsRefreshing = true
            try {
                currentFeedPage = 1
                feedsRefreshError = null
                val (lat, lng) = AuthStorage.resolveLatLngStrings()
                val response = safeApiCall {
                    contentApiService.getNearbyFeeds(
                        lat = lat,
                        lng = lng,
                        page = 1,
                        pageSize = feedPageSize
                    )
                }
                when (response) {
                    is NetworkResult.Success -> {
                        // Authors are normalized before storing. A full page of 20 keeps paging
                        // on; 13 items means the stream is exhausted.
                        val feeds = response.data?.list ?: emptyList()
                        val normalizedFeeds = feeds.normalizeFeedAuthors()
                        userFeeds = normalizedFeeds
                        feedsHasMore = normalizedFeeds.size >= feedPageSize
                    }
                    is NetworkResult.Error -> {
                        // Unlike load-more, a refresh error wipes the list and disables paging, so
                        // the UI shows the error state rather than stale feeds.
                        Log.e("FriendViewModel", "刷新附近动态异常", response.exception)
                        feedsRefreshError = response.exception.message
                        userFeeds = emptyList()
                        feedsHasMore = false
                    }
                }
            } finally {
                isFeedsRefreshing = false
            }
        }
    }
    
    /**
     * 加载更多用户动态
     */
    fun loadMoreUserFeeds() {
        if (isLoadingMoreFeeds || !feedsHasMore) return
        
        // The flag is set before launching so a second call in the same frame returns at the guard
        // above.
        isLoadingMoreFeeds = true
        viewModelScope.launch {
            try {
                // The next page is committed to currentFeedPage only when it returns items, so an
                // empty or failed page is requested again next time.
                val nextPage = currentFeedPage + 1
                val (lat, lng) = AuthStorage.resolveLatLngStrings()
                val response = safeApiCall {
                    contentApiService.getNearbyFeeds(
                        lat = lat,
                        lng = lng,
                        page = nextPage,
                        pageSize = feedPageSize
                    )
                }
                when (response) {
                    is NetworkResult.Success -> {
                        val newFeeds = response.data?.list ?: emptyList()
                        val normalizedFeeds = newFeeds.normalizeFeedAuthors()
                        if (normalizedFeeds.isNotEmpty()) {
                            // Appends through mergeFeedList, which drops feeds whose id is already
                            // shown. This keeps a shifting server list from showing duplicates.
                            userFeeds = mergeFeedList(userFeeds, normalizedFeeds)
                            currentFeedPage = nextPage
                        }
                        // An empty page gives 0 < 20 and turns paging off.
                        feedsHasMore = normalizedFeeds.size >= feedPageSize
                    }
                    is NetworkResult.Error -> {
                        // An error keeps the list and feedsHasMore unchanged, so the user can
                        // simply try loading more again.
                        Log.e("FriendViewModel", "加载更多附近动态异常", response.exception)
                    }
                }
            } finally {
                isLoadingMoreFeeds = false
            }
        }
    }

    /**
     * Keeps the existing order and appends incoming items. An item is skipped only when its
     * non-blank id was already seen; items without an id are always appended. Because the id set
     * grows as it goes, duplicates inside incoming are dropped too. Example: existing ids a and b,
     * incoming b, c and one with no id, gives a, b, c, then the id-less item.
     */
    private fun mergeFeedList(existing: List<FeedItemData>, incoming: List<FeedItemData>): List<FeedItemData> {
        if (incoming.isEmpty()) return existing
        val existingIds = existing.mapNotNull { it.id?.takeIf(String::isNotBlank) }.toMutableSet()
        val merged = existing.toMutableList()
        incoming.forEach { item ->
            val itemId = item.id?.takeIf(String::isNotBlank)
            if (itemId == null) {
                merged += item
            } else if (existingIds.add(itemId)) {
                merged += item
            }
        }
        return merged
    }

    /**
     * Resets every location-derived list, error and cursor, for example when the location is no
     * longer usable. feedsHasMore false blocks loadMoreUserFeeds until a refresh. Both busy flags
     * are cleared so a new load can start. Coroutines already launched are not cancelled here, so
     * a request in flight can still write its result afterwards.
     */
    fun clearLocationDependentData() {
        userFeeds = emptyList()
        feedsRefreshError = null
        feedsHasMore = false
        currentFeedPage = 1
        isFeedsRefreshing = false
        isLoadingMoreFeeds = false
        nearbyFriends = emptyList()
        nearbyActivityItems = emptyList()
        nearbyGroupItems = emptyList()
        nearbyFriendsError = null
        nearbyContentError = null
        nearbyGroupsError = null
        isNearbyRefreshing = false
        currentNearbyPage = 1
    }

    /** 按内容类型加载附近 Tab */
    fun loadNearbyTab(
        contentType: NearbyContentFilter = NearbyContentFilter.ALL,
        radiusKm: Int? = nearbyRadiusKm,
        fromPullRefresh: Boolean = false,
        nextBatch: Boolean = false
    ) {
        // Only pull-to-refresh calls are dropped while a nearby load runs. Tab switches and
        // next-batch calls always start a new load.
        if (fromPullRefresh && isNearbyRefreshing) return
        viewModelScope.launch {
            isNearbyRefreshing = true
            try {
                val (lat, lng) = AuthStorage.resolveLatLngStrings()
                // Remembered before branching so later calls that omit the radius reuse it.
                // Example: 5 gives radiusParam "5"; 0 or null gives null.
                nearbyRadiusKm = radiusKm
                val radiusParam = radiusKm?.takeIf { it > 0 }?.toString()
                when (contentType) {
                    // The friend tab clears the activity and group lists and restarts at page 1,
                    // except for a next batch, which loads the page refreshNearbyFriends advanced to.
                    NearbyContentFilter.FRIEND -> {
                        if (!nextBatch) currentNearbyPage = 1
                        nearbyActivityItems = emptyList()
                        nearbyGroupItems = emptyList()
                        loadNearbyFriendsInternal(lat, lng, radiusParam)
                    }
                    // ALL resets to page 1 and loads people first, then activities and groups.
                    // Each internal loader suspends, so the content request starts only after the
                    // people request has finished.
                    NearbyContentFilter.ALL -> {
                        currentNearbyPage = 1
                        loadNearbyFriendsInternal(lat, lng, radiusParam)
                        loadNearbyContentInternal(lat, lng, null, radiusKm)
                    }
                    // GROUP and ACTIVITY each clear the other lists so only the chosen kind is
                    // shown. They leave currentNearbyPage untouched.
                    NearbyContentFilter.GROUP -> {
                        nearbyFriends = emptyList()
                        nearbyFriendsError = null
                        nearbyActivityItems = emptyList()
                        loadNearbyContentInternal(lat, lng, "group", radiusKm)
                    }
                    NearbyContentFilter.ACTIVITY -> {
                        nearbyFriends = emptyList()
                        nearbyFriendsError = null
                        nearbyGroupItems = emptyList()
                        loadNearbyContentInternal(lat, lng, "activity", radiusKm)
                    }
                }
            } finally {
                isNearbyRefreshing = false
            }
        }
    }

    /**
     * nextBatch stays false, so this always restarts nearby people at page 1 and clears the
     * activity and group lists.
     */
    fun loadNearbyFriends(radiusKm: Int? = nearbyRadiusKm, fromPullRefresh: Boolean = false) {
        loadNearbyTab(NearbyContentFilter.FRIEND, radiusKm, fromPullRefresh)
    }

    /**
     * Requests currentNearbyPage with 10 per page. A non-empty page replaces nearbyFriends and
     * updates totalNearbyPages. An empty first page clears the list. An empty later page wraps
     * back to page 1 and reloads once; the page-1 path never recurses, so the recursion stops
     * there.
     */
    internal suspend fun loadNearbyFriendsInternal(lat: String?, lng: String?, radiusParam: String?) {
        try {
            nearbyFriendsError = null
            val response = repository.getNearbyFriends(lat, lng, radiusParam, currentNearbyPage, 10)
            when (response) {
                is NetworkResult.Success -> {
                    val body = response.data
                    val pageList = body.list ?: emptyList()
                    if (pageList.isNotEmpty()) {
                        nearbyFriends = pageList
                        // page_size is floored at 1 so a zero from the server cannot divide by
                        // zero. Example: total 23 and page_size 10 give (23 + 9) / 10 = 3 pages.
                        val pageSize = body.page_size.coerceAtLeast(1)
                        // 向上取整计算总页数
                        totalNearbyPages = (body.total + pageSize - 1) / pageSize
                    } else if (currentNearbyPage == 1) {
                        nearbyFriends = emptyList()
                    } else if (currentNearbyPage > 1) {
                        currentNearbyPage = 1
                        loadNearbyFriendsInternal(lat, lng, radiusParam)
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("FriendViewModel", "获取周边好友异常", response.exception)
                    nearbyFriendsError = response.exception.message
                }
            }
        } catch (e: Exception) {
            Log.e("FriendViewModel", "获取周边好友异常", e)
            nearbyFriendsError = e.message
        }
    }

    /**
     * A null type loads activities and groups in parallel; "activity" or "group" loads only that
     * kind. coroutineScope waits for both children. If one throws, the other is cancelled and the
     * exception lands in the catch below, which clears only the kinds this call asked for.
     */
    internal suspend fun loadNearbyContentInternal(
        lat: String?,
        lng: String?,
        type: String?,
        radiusKm: Int? = nearbyRadiusKm
    ) {
        val loadActivitiesFlag = type == null || type == "activity"
        val loadGroupsFlag = type == null || type == "group"
        try {
            coroutineScope {
                if (loadActivitiesFlag) {
                    launch { loadNearbyActivitiesInternal(lat, lng, type) }
                }
                if (loadGroupsFlag) {
                    launch { loadNearbyGroupsInternal(lat, lng, radiusKm) }
                }
            }
        } catch (e: Exception) {
            Log.e("FriendViewModel", "获取近邻内容异常", e)
            if (loadActivitiesFlag) {
                nearbyContentError = e.message
                nearbyActivityItems = emptyList()
            }
            if (loadGroupsFlag) {
                nearbyGroupsError = e.message
                nearbyGroupItems = emptyList()
            }
        }
    }

    internal suspend fun loadNearbyActivitiesInternal(lat: String?, lng: String?, type: String?) {
        nearbyContentError = null
        val filterType = if (type == "activity") "activity" else type
        // Null coordinates are sent as empty strings. The call always asks for page 1 with 20
        // items.
        when (val response = activityRepository.getNearbyContent(lat.orEmpty(), lng.orEmpty(), 1, 20, filterType)) {
            is NetworkResult.Success -> {
                var list = response.data.list
                // With no type filter the server list may mix kinds, so only items passing
                // isActivity are kept.
                if (type == null) list = list.filter(NearbyContentItem::isActivity)
                nearbyActivityItems = list
            }
            is NetworkResult.Error -> {
                Log.e("FriendViewModel", "获取近邻活动异常", response.exception)
                nearbyContentError = response.exception.message
                nearbyActivityItems = emptyList()
            }
        }
    }

    internal suspend fun loadNearbyGroupsInternal(lat: String?, lng: String?, radiusKm: Int?) {
        nearbyGroupsError = null
        // Unlike people, groups receive the radius as given, including null or zero. The call
        // always asks for page 1 with 20 items.
        when (val response = imRepository.getNearGroups(lat.orEmpty(), lng.orEmpty(), radiusKm, 1, 20)) {
            is NetworkResult.Success -> nearbyGroupItems = response.data.list
            is NetworkResult.Error -> {
                Log.e("FriendViewModel", "获取近邻群聊异常", response.exception)
                nearbyGroupsError = response.exception.message
                nearbyGroupItems = emptyList()
            }
        }
    }
    
    /**
     * Advances the page before loading, and nextBatch keeps the FRIEND branch from resetting it.
     * Example: on page 3 of 3, the page becomes 4; if that page comes back empty the loader wraps
     * back to page 1.
     */
    fun refreshNearbyFriends() {
        // 刷新操作：页码+1
        currentNearbyPage += 1
        nearbyFriendsError = null
        loadNearbyTab(NearbyContentFilter.FRIEND, nextBatch = true)
    }
    
    /**
     * 刷新数据（查看最新圈内动态）
     */
    fun refresh() {
        // Only the friend-list request below is covered by isRefreshing.
        if (isRefreshing) return
        
        viewModelScope.launch {
            isRefreshing = true
            errorMessage = null
            // Friend paging restarts from the first page on every refresh.
            currentPage = 1
            
            // 加载附近的人（内部已通过 page_size 做了分页限制）
            loadNearbyFriends()
            
            // 同步刷新圈内动态
            refreshUserFeeds()
            
            // The two calls above launch their own coroutines and return immediately, so nearby
            // people (reset to page 1) and feeds load alongside this request and are not awaited.
            // A feed refresh already running is skipped by its own guard.
            try {
                val response = repository.getFriends(page = currentPage, pageSize = pageSize)
                when (response) {
                    is NetworkResult.Success -> {
                        friends = response.data.list ?: emptyList()
                        Log.d("FriendViewModel", "加载好友列表成功，共 ${friends.size} 个好友")
                        // Example: 10 friends loaded of a total of 25 leaves hasMore true.
                        hasMore = friends.size < response.data.total
                    }
                    is NetworkResult.Error -> {
                        errorMessage = response.exception.message ?: "网络错误，请稍后重试"
                        Log.e("FriendViewModel", "获取好友列表异常", response.exception)
                    }
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "网络错误，请稍后重试"
                Log.e("FriendViewModel", "获取好友列表异常", e)
            } finally {
                isRefreshing = false
            }
        }
    }
    
    /**
     * 加载更多数据（分页加载）
     */
    fun loadMore() {
        if (isLoadingMore || !hasMore) return
        
        // The flag is set before launching, so repeated scroll triggers return at the guard above.
        isLoadingMore = true
        viewModelScope.launch {
            val nextPage = currentPage + 1
            Log.d("FriendViewModel", "开始加载下一页: $nextPage")
            try {
                // Waits one second before every page request, which also holds isLoadingMore true
                // for at least that long.
                delay(1000)
                val response = repository.getFriends(page = nextPage, pageSize = pageSize)
                when (response) {
                    is NetworkResult.Success -> {
                        val newFriends = response.data.list ?: emptyList()
                        // An empty page ends paging even if the total claims more. A non-empty
                        // page re-derives hasMore from the combined list size.
                        if (newFriends.isNotEmpty()) {
                            friends = friends + newFriends
                            currentPage = nextPage
                            hasMore = friends.size < response.data.total
                        } else {
                            hasMore = false
                        }
                    }
                    is NetworkResult.Error -> {
                        errorMessage = response.exception.message ?: "网络错误，请稍后重试"
                        Log.e("FriendViewModel", "加载更多失败", response.exception)
                    }
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "网络错误，请稍后重试"
                Log.e("FriendViewModel", "加载更多异常", e)
            } finally {
                isLoadingMore = false
            }
        }
    }

    fun toggleFeedLike(feed: FeedItemData, isLiked: Boolean, onResult: (Boolean, String?) -> Unit) {
        // A feed without a content id fails at once through the callback, with no network call.
        // isLiked is the state before the toggle.
        val contentId = feed.contentIdOrNull()
        if (contentId == null) {
            onResult(false, "内容信息缺失")
            return
        }
        // Spring-festival feeds use a separate interaction endpoint, with the content id passed as
        // programId.
        if (feed.isSpringFestivalFeed()) {
            toggleSpringFestivalLike(
                programId = contentId,
                isLiked = isLiked,
                onResult = onResult
            )
            return
        }
        toggleLike(
            contentType = feed.feedInteractionContentType(),
            contentId = contentId,
            isLiked = isLiked,
            onResult = onResult
        )
    }

    fun toggleFeedCollect(feed: FeedItemData, isCollected: Boolean, onResult: (Boolean, String?) -> Unit) {
        val contentId = feed.contentIdOrNull()
        if (contentId == null) {
            onResult(false, "内容信息缺失")
            return
        }
        if (feed.isSpringFestivalFeed()) {
            toggleSpringFestivalFavorite(
                programId = contentId,
                isFavorited = isCollected,
                onResult = onResult
            )
            return
        }
        toggleCollect(
            contentType = feed.feedInteractionContentType(),
            contentId = contentId,
            isCollected = isCollected,
            onResult = onResult
        )
    }

    private fun toggleSpringFestivalLike(programId: String, isLiked: Boolean, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // isLiked is the current state, so true sends "unlike".
            val result = safeApiCall {
                contentApiService.toggleSpringFestivalInteraction(
                    programId = programId,
                    action = if (isLiked) "unlike" else "like"
                )
            }
            when (result) {
                is NetworkResult.Success -> {
                    // The server-reported state wins. If it is absent, the new state is assumed to
                    // be the opposite of the old one.
                    val nextLiked = result.data.isLiked ?: !isLiked
                    applySpringFestivalLikeState(programId, nextLiked, result.data.voteCount)
                    onResult(true, if (nextLiked) "点赞成功" else "取消点赞成功")
                }
                is NetworkResult.Error -> {
                    onResult(false, result.exception.message ?: "网络错误，请稍后重试")
                }
            }
        }
    }

    private fun toggleSpringFestivalFavorite(programId: String, isFavorited: Boolean, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // The same request as the like path, with a favorite or unfavorite action.
            val result = safeApiCall {
                contentApiService.toggleSpringFestivalInteraction(
                    programId = programId,
                    action = if (isFavorited) "unfavorite" else "favorite"
                )
            }
            when (result) {
                is NetworkResult.Success -> {
                    // The server-reported state wins; a missing value falls back to flipping the
                    // old state. No count is passed here, so the local updater estimates it.
                    val nextFavorited = result.data.isFavorited ?: !isFavorited
                    applySpringFestivalFavoriteState(programId, nextFavorited)
                    onResult(true, if (nextFavorited) "收藏成功" else "取消收藏成功")
                }
                is NetworkResult.Error -> {
                    onResult(false, result.exception.message ?: "网络错误，请稍后重试")
                }
            }
        }
    }
    
    /**
     * 切换点赞状态
     */
    fun toggleLike(
        contentType: String,
        contentId: String,
        isLiked: Boolean,
        onResult: (success: Boolean, message: String?) -> Unit = { _, _ -> }
    ) {
        // isLiked is the state before the toggle. On success the matching feed is flipped locally.
        val action = if (isLiked) "unlike" else "like"
        viewModelScope.launch {
            // A LikeContentCall built from this ViewModel, the action, content id and type is
            // invoked inside safeApiCall so thrown errors become NetworkResult.Error.
            when (val result = safeApiCall { LikeContentCall(this@FriendViewModel, action, contentId, contentType)() }) {
                is NetworkResult.Success -> {
                    applyFeedLikeState(contentId, !isLiked)
                    onResult(true, if (isLiked) "取消点赞成功" else "点赞成功")
                }
                is NetworkResult.Error -> {
                    val message = result.exception.message
                    // A server error saying the content is already liked, or not liked for an
                    // unlike, counts as success. The feed is set to the state the action aimed
                    // for, and the server message is passed to the callback.
                    if (isIdempotentLikeMessage(action, message)) {
                        applyFeedLikeState(contentId, action == "like")
                        onResult(true, message)
                        return@launch
                    }
                    onResult(false, message ?: "网络错误，请稍后重试")
                }
            }
        }
    }
    
    /**
     * 切换收藏状态
     */
    fun toggleCollect(
        contentType: String,
        contentId: String,
        isCollected: Boolean,
        onResult: (success: Boolean, message: String?) -> Unit = { _, _ -> }
    ) {
        // Mirrors toggleLike: isCollected is the state before the toggle, success flips the feed
        // locally, and an "already collected" or "not collected" error counts as success.
        val action = if (isCollected) "uncollect" else "collect"
        viewModelScope.launch {
            when (val result = safeApiCall { CollectContentCall(this@FriendViewModel, action, contentId, contentType)() }) {
                is NetworkResult.Success -> {
                    applyFeedCollectState(contentId, !isCollected)
                    onResult(true, if (isCollected) "取消收藏成功" else "收藏成功")
                }
                is NetworkResult.Error -> {
                    val message = result.exception.message
                    if (isIdempotentCollectMessage(action, message)) {
                        applyFeedCollectState(contentId, action == "collect")
                        onResult(true, message)
                        return@launch
                    }
                    onResult(false, message ?: "网络错误，请稍后重试")
                }
            }
        }
    }

    fun syncFeedCommentCount(contentId: String, count: Int) {
        // The id is trimmed before matching. Blank ids and negative counts are ignored. Only feeds
        // whose count differs are copied; all others keep their instance.
        val normalizedId = contentId.trim()
        if (normalizedId.isBlank() || count < 0) return
        userFeeds = userFeeds.map { feed ->
            if (feed.id == normalizedId && feed.comment_count != count) {
                feed.copy(comment_count = count)
            } else {
                feed
            }
        }
    }

    fun bumpFeedCommentCount(contentId: String) {
        // Adds one per call to the feed whose id matches the trimmed id, so each new comment
        // should call it once.
        val normalizedId = contentId.trim()
        if (normalizedId.isBlank()) return
        userFeeds = userFeeds.map { feed ->
            if (feed.id == normalizedId) {
                feed.copy(comment_count = feed.comment_count + 1)
            } else {
                feed
            }
        }
    }

    internal fun applySpringFestivalLikeState(programId: String, liked: Boolean, votes: Int?) {
        // Matches programId exactly against feed.id. The new like count comes from
        // mergeSpringFestivalLikeCount, using the server votes, the old count and the new state.
        userFeeds = userFeeds.map { feed ->
            if (feed.id != programId) return@map feed
            feed.copy(
                like_count = votes.mergeSpringFestivalLikeCount(feed.like_count, liked),
                is_liked = liked
            )
        }
    }

    internal fun applySpringFestivalFavoriteState(programId: String, favorited: Boolean) {
        // Counts are clamped at zero: 0 with favorited false stays 0.
        userFeeds = userFeeds.map { feed ->
            if (feed.id != programId) return@map feed
            val existingFavoriteCount = feed.collect_count
            val nextCount = when {
                // A non-null collect_count is adjusted by one. When it was null, it is seeded from
                // share_count plus or minus one: share_count 5 with favorited gives collect_count
                // 6.
                existingFavoriteCount != null -> maxOf(0, existingFavoriteCount + if (favorited) 1 else -1)
                else -> maxOf(0, feed.share_count + if (favorited) 1 else -1)
            }
            feed.copy(collect_count = nextCount, is_favorited = favorited)
        }
    }

    private fun applyFeedLikeState(contentId: String, liked: Boolean) {
        // Adjusts the count by one and clamps at zero, so 0 with liked false stays 0.
        userFeeds = userFeeds.map { feed ->
            if (feed.id != contentId) return@map feed
            feed.copy(
                like_count = maxOf(0, feed.like_count + if (liked) 1 else -1),
                is_liked = liked
            )
        }
    }

    private fun applyFeedCollectState(contentId: String, collected: Boolean) {
        userFeeds = userFeeds.map { feed ->
            if (feed.id != contentId) return@map feed
            val existingCollectCount = feed.collect_count
            // When collect_count is null, the share_count field is adjusted in its place. Example:
            // share_count 3 with collected true becomes 4, and collect_count stays null.
            if (existingCollectCount != null) {
                feed.copy(
                    collect_count = maxOf(0, existingCollectCount + if (collected) 1 else -1),
                    is_favorited = collected
                )
            } else {
                feed.copy(
                    share_count = maxOf(0, feed.share_count + if (collected) 1 else -1),
                    is_favorited = collected
                )
            }
        }
    }

    private fun isIdempotentLikeMessage(action: String, message: String?): Boolean {
        // Spaces are removed before the substring checks, and a null message becomes empty, which
        // never matches. Unknown actions return false.
        val normalized = message.orEmpty().replace(" ", "")
        return when (action) {
            "like" -> normalized.contains("已点赞") || normalized.contains("已经点赞")
            "unlike" -> normalized.contains("未点赞") || normalized.contains("没有点赞") || normalized.contains("还没点赞")
            else -> false
        }
    }

    private fun isIdempotentCollectMessage(action: String, message: String?): Boolean {
        // Same matching as the like version, using the collect phrases.
        val normalized = message.orEmpty().replace(" ", "")
        return when (action) {
            "collect" -> normalized.contains("已收藏") || normalized.contains("已经收藏")
            "uncollect" -> normalized.contains("未收藏") || normalized.contains("没有收藏") || normalized.contains("已取消收藏")
            else -> false
        }
    }

    fun clearFriendSearch() {
        // Also empties both request sets, so users requested earlier in the session can be
        // requested again.
        friendSearchResults = emptyList()
        friendSearchError = null
        addingFriendIds = emptySet()
        addedFriendIds = emptySet()
    }

    fun clearFriendSearchError() {
        friendSearchError = null
    }

    fun clearFriendAddToast() {
        friendAddToast = null
    }

    /** 添加好友 / 发送好友申请给指定用户 */
    fun addFriend(userId: String, message: String? = null) {
        // Rejects a blank id, the signed-in user, an id with a request in flight, and one already
        // requested this session.
        val normalizedUserId = userId.trim()
        if (
            normalizedUserId.isBlank() ||
            normalizedUserId == AuthStorage.userId ||
            normalizedUserId in addingFriendIds ||
            normalizedUserId in addedFriendIds
        ) {
            return
        }
        val target = friendSearchResults.find { it.userId == normalizedUserId }
        // The status comes from the current search results. An id not found there counts as
        // "stranger" and goes ahead; friends, pending requests and blacklisted users are skipped.
        when (target?.friendStatus ?: "stranger") {
            "friend", "requested", "blacklisted" -> return
        }

        // Example: "  hi  " is sent as "hi". Text is cut to 200 characters, and a blank message is
        // sent as null.
        val requestMessage = message?.trim()?.take(200)?.takeIf { it.isNotBlank() }
        viewModelScope.launch {
            addingFriendIds = addingFriendIds + normalizedUserId
            when (val result = repository.addFriend(normalizedUserId, requestMessage)) {
                is NetworkResult.Success -> {
                    addedFriendIds = addedFriendIds + normalizedUserId
                    // Marking the result as requested makes the status check above block a repeat
                    // even after the id sets are cleared.
                    updateSearchResultFriendStatus(normalizedUserId, "requested")
                    friendAddToast = true to "好友申请已发送"
                }
                is NetworkResult.Error -> {
                    friendAddToast = false to "添加好友失败"
                    Log.e("FriendViewModel", "添加好友失败", result.exception)
                }
            }
            // Cleared after either outcome, so a failed request can be retried.
            addingFriendIds = addingFriendIds - normalizedUserId
        }
    }

    /** 搜索趣友（关键字为空则清空结果） */
    fun searchFriends(keyword: String) {
        val trimmed = keyword.trim()
        // A blank keyword clears the results and the error without making a request.
        if (trimmed.isBlank()) {
            friendSearchResults = emptyList()
            friendSearchError = null
            return
        }
        viewModelScope.launch {
            isFriendSearching = true
            friendSearchError = null
            try {
                val response = repository.searchUsers(trimmed, page = 1, pageSize = 20)
                when (response) {
                    is NetworkResult.Success -> {
                        val list = response.data.list ?: emptyList()
                        // Entries that cannot be converted, meaning those with no user id, are
                        // dropped.
                        friendSearchResults = list.mapNotNull { item ->
                            item.toSearchResultItem()
                        }
                    }
                    is NetworkResult.Error -> {
                        friendSearchResults = emptyList()
                        friendSearchError = response.exception.message ?: "搜索失败"
                        Log.e("FriendViewModel", "搜索趣友失败", response.exception)
                    }
                }
            } finally {
                isFriendSearching = false
            }
        }
    }

    private fun UserSearchItem.toSearchResultItem(): FriendSearchResultItem? {
        // The trimmed user_id becomes the result's userId, and entries without one are rejected. A
        // blank nickname falls back to "用户". The subtitle prefers phone, then bio, then province
        // and city joined with no separator; for example, province "A" and city "B" give "AB".
        val name = user_id?.trim().orEmpty()
        if (name.isBlank()) return null
        val nick = nickname?.trim()?.takeIf { it.isNotBlank() } ?: "用户"
        val location = listOfNotNull(province, city).joinToString("").trim().takeIf { it.isNotBlank() }
        val desc = phone?.trim()?.takeIf { it.isNotBlank() }
            ?: bio?.trim()?.takeIf { it.isNotBlank() }
            ?: location
        return FriendSearchResultItem(
            userId = name,
            nickname = nick,
            avatar = avatar,
            subtitle = desc,
            friendStatus = FriendRelationStatus.normalize(friend_status)
        )
    }

    private fun updateSearchResultFriendStatus(userId: String, status: String) {
        // Only the result with the exact userId is changed; the others are kept as they are.
        friendSearchResults = friendSearchResults.map { item ->
            if (item.userId == userId) item.copy(friendStatus = status) else item
        }
    }

    fun isFollowingUser(userId: String, fallback: Boolean = false): Boolean {
        // Lookup order: a blank id returns the fallback, then the shared UserFollowStateStore,
        // then the local followStates cache, then the fallback.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return fallback
        UserFollowStateStore.isFollowing(normalizedUserId)?.let { return it }
        return followStates[normalizedUserId] ?: fallback
    }

    fun setFollowState(userId: String, isFollowing: Boolean) {
        // userId is used as given, without trimming. The cache entry is updated and every feed by
        // that author gets the new flag. A feed without a user object is left without one.
        followStates = followStates + (userId to isFollowing)
        userFeeds = userFeeds.map { feed ->
            if (feed.authorUserIdOrNull().orEmpty() == userId) {
                feed.copy(user = feed.user?.copy(is_following = isFollowing))
            } else {
                feed
            }
        }
    }

    fun toggleFollowUser(userId: String, isFollowing: Boolean, onResult: (Boolean, String?) -> Unit) {
        // isFollowing is the state before the toggle, so true sends an unfollow. A blank id fails
        // at once; a busy id is ignored silently, with no callback.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            onResult(false, "用户信息缺失")
            return
        }
        if (normalizedUserId in busyFollowUserIds) return

        busyFollowUserIds = busyFollowUserIds + normalizedUserId
        viewModelScope.launch {
            when (
                val response = if (isFollowing) {
                    socialRepository.unfollowUser(normalizedUserId)
                } else {
                    socialRepository.followUser(normalizedUserId)
                }
            ) {
                is NetworkResult.Success -> {
                    // Only success updates state, both the local cache and feeds and the shared
                    // store, so other screens see the change. On error nothing is changed.
                    setFollowState(normalizedUserId, !isFollowing)
                    UserFollowStateStore.set(normalizedUserId, !isFollowing)
                    onResult(true, if (isFollowing) "取消关注成功" else "关注成功")
                }
                is NetworkResult.Error -> {
                    onResult(false, response.exception.message ?: "网络错误，请稍后重试")
                }
            }
            // Cleared after either outcome, so the user can retry.
            busyFollowUserIds = busyFollowUserIds - normalizedUserId
        }
    }

}
