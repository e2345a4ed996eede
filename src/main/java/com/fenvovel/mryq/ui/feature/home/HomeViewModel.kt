/*
 * Holds the home screen state for two content sources: a paged activity list, either filtered by
 * sort and channel or by location, and a paged square feed. isSquareFeedMode says which source the
 * shared flags isRefreshing, hasMore, isLoadingMore, loadMoreError and refreshError describe.
 * Compose observes every public field through mutableStateOf, and writes happen in calls or
 * viewModelScope coroutines. For the square feed, refreshSquareFeed loads page 1 and cancels
 * square jobs still in flight, then loadMoreSquareContent merges later pages with mergeWith. Like,
 * register, follow and unfollow report through a (Boolean, String) callback.
 */
package com.fenvovel.mryq.ui.feature.home

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.data.repository.SquareRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.SquareData
import com.fenvovel.mryq.model.SquareFeedItem
import com.fenvovel.mryq.model.toFeedItems
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Builds the key that identifies a square request. A null feed type with a null radius gives
 * "|all", and feed type "a" with radius 5 gives "a|5", so equal normalized parameters give equal
 * keys.
 */
internal fun buildSquareFeedRequestKey(feedType: String?, radiusKm: Int?): String =
    "${feedType.orEmpty()}|${radiusKm ?: "all"}"

/**
 * Pairs the coordinates from AuthStorage.resolveLatLngDoubles with the radius as text. A null
 * radius is passed on as null.
 */
internal fun resolveSquareLocationParams(radiusKm: Int?): Triple<Double, Double, String?> {
    val coords = AuthStorage.resolveLatLngDoubles()
    return Triple(coords.first, coords.second, radiusKm?.toString())
}

/**
 * Counts the items in one square page. A non-empty legacy list wins outright; otherwise the five
 * category lists are summed. For example, 3 activities + 4 articles + 3 videos = 10, which meets
 * the page size of 10 and so signals that another page may follow.
 */
internal fun SquareData.pageItemCount(): Int {
    val legacy = list.orEmpty()
    if (legacy.isNotEmpty()) return legacy.size
    return activities.orEmpty().size +
        articles.orEmpty().size +
        courses.orEmpty().size +
        topics.orEmpty().size +
        videos.orEmpty().size
}

/**
 * Appends a newly loaded page to the accumulated square data. A null receiver yields just the
 * incoming content, and limit takes the new page's value, falling back to the old one.
 */
internal fun SquareData?.mergeWith(incoming: SquareData): SquareData {
    val resolvedLimit = incoming.limit ?: this?.limit
    // 两页都为空时保留新页原值（可能为 null）
    fun <T> mergePage(current: List<T>?, newItems: List<T>?): List<T>? {
        val a = current.orEmpty()
        val b = newItems.orEmpty()
        if (a.isEmpty() && b.isEmpty()) return newItems
        return a + b
    }
    // Old entries come first and new ones follow. The five category lists are never null after a
    // merge, since both sides default to empty before concatenating; only list can stay null.
    return SquareData(
        limit = resolvedLimit,
        list = mergePage(this?.list, incoming.list),
        activities = this?.activities.orEmpty() + incoming.activities.orEmpty(),
        articles = this?.articles.orEmpty() + incoming.articles.orEmpty(),
        courses = this?.courses.orEmpty() + incoming.courses.orEmpty(),
        topics = this?.topics.orEmpty() + incoming.topics.orEmpty(),
        videos = this?.videos.orEmpty() + incoming.videos.orEmpty()
    )
}

/**
 * ждќжАх ViewModel
 */
class HomeViewModel : ViewModel() {
    
    /**
     * Activities, likes and registration go through repository, follows go through
     * socialRepository, and the square feed goes through squareRepository.
     */
    private val repository = ActivityRemoteRepository()
    private val socialRepository = SocialRemoteRepository()
    private val squareRepository = SquareRemoteRepository()
    
    /**
     * Activity list for the non-feed mode. refresh and refreshNearbyActivities replace it, and the
     * two activity load-more methods append to it.
     */
    var activities by mutableStateOf<List<ActivityItem>>(emptyList())
        private set
    /**
     * Raw square pages accumulated so far. After each successful load, squareFeedItems is rebuilt
     * from it, but a failed refresh leaves it as it was.
     */
    var squareData by mutableStateOf<SquareData?>(null)
        private set
    var squareFeedItems by mutableStateOf<List<SquareFeedItem>>(emptyList())
        private set
    /**
     * Set by refreshSquareFeed and cleared by refresh; refreshNearbyActivities leaves it
     * unchanged. loadMore, retryLoadMore and retryRefresh branch on it.
     */
    var isSquareFeedMode by mutableStateOf(false)
        private set
    /**
     * One flag is shared by both modes. refresh and refreshNearbyActivities return early while it
     * is true, so a running square refresh blocks them too.
     */
    var isRefreshing by mutableStateOf(false)
        private set
    /**
     * Turns true once the first square refresh ends, whether it succeeded, failed or was
     * cancelled, and nothing here resets it.
     */
    var squareFeedHasLoaded by mutableStateOf(false)
        private set

    /**
     * Key of the last square request started. Together with non-empty items, it lets
     * refreshSquareFeed skip a repeated request.
     */
    private var lastSquareFeedRequestKey: String? = null
    /**
     * Kept so a new square refresh can cancel a refresh and a load-more that are still running.
     */
    private var squareRefreshJob: Job? = null
    private var squareLoadMoreJob: Job? = null

    var squareIsLoadingMore by mutableStateOf(false)
        private set
    var squareHasMore by mutableStateOf(true)
        private set
    /**
     * Last square page loaded. Refresh resets it to 1, and a load-more advances it only when the
     * page had items.
     */
    private var squareCurrentPage = 1
    private val squarePageSize = 10
    private var currentSquareFeedType: String? = null
    private var currentSquareRadiusKm: Int? = null

    /**
     * These flags are shared with feed mode: the square methods copy squareHasMore into hasMore
     * and set isLoadingMore alongside squareIsLoadingMore.
     */
    var isLoadingMore by mutableStateOf(false)
        private set
        
    var hasMore by mutableStateOf(true)
        private set

    var loadMoreError by mutableStateOf<String?>(null)
        private set

    var refreshError by mutableStateOf<String?>(null)
        private set

    /**
     * Scroll position of the square grid, kept across recompositions. refreshSquareFeed zeroes it
     * when the request key changes.
     */
    var squareGridFirstVisibleItemIndex by mutableStateOf(0)
        private set

    var squareGridFirstVisibleItemScrollOffset by mutableStateOf(0)
        private set

    /**
     * Negative inputs are clamped to 0, so (-3, -20) is stored as (0, 0).
     */
    fun saveSquareGridScrollPosition(firstVisibleItemIndex: Int, firstVisibleItemScrollOffset: Int) {
        squareGridFirstVisibleItemIndex = firstVisibleItemIndex.coerceAtLeast(0)
        squareGridFirstVisibleItemScrollOffset = firstVisibleItemScrollOffset.coerceAtLeast(0)
    }

    /**
     * Paging for the activity list, shared by the sort/channel path and the nearby path.
     */
    private var currentPage = 1
    private val pageSize = 10
    /**
     * Starts at "hot"; passing sort "hot" to refresh also clears both channel fields.
     */
    private var currentSort: String? = "hot"  // ж╗ўУ«цТїЅуЃГжЌеТјњт║Ј
    private var currentChannelId: String? = null
    private var currentChannelCode: String? = null

    /**
     * Loads page 1 of the square feed and enters feed mode. The radius defaults to the current one
     * but feedType defaults to null, so a call without arguments drops the feed type.
     */
    fun refreshSquareFeed(
        feedType: String? = null,
        radiusKm: Int? = currentSquareRadiusKm,
        forceRefresh: Boolean = false
    ) {
        // A blank feed type becomes null, and the radius is clamped into 2..50. For example, " "
        // becomes null, 1 becomes 2 and 80 becomes 50, while a null radius stays null.
        val normalizedFeedType = feedType?.trim()?.takeIf { it.isNotBlank() }
        val normalizedRadius = radiusKm?.coerceIn(2, 50)
        val nextRequestKey = buildSquareFeedRequestKey(normalizedFeedType, normalizedRadius)
        // With the same parameters, no force and items already shown, the call only switches back
        // to feed mode and makes no network call.
        if (!forceRefresh &&
            nextRequestKey == lastSquareFeedRequestKey &&
            squareFeedItems.isNotEmpty()
        ) {
            currentSquareFeedType = normalizedFeedType
            currentSquareRadiusKm = normalizedRadius
            isSquareFeedMode = true
            return
        }
        // A new parameter set starts at the top of the grid; a forced reload of the same key keeps
        // the scroll position.
        if (nextRequestKey != lastSquareFeedRequestKey) {
            saveSquareGridScrollPosition(0, 0)
        }
        lastSquareFeedRequestKey = nextRequestKey
        // Cancelling the older refresh keeps its result from landing after this one.
        squareRefreshJob?.cancel()
        // A cancelled load-more coroutine never reaches the lines that clear its flags, so both
        // loading flags are cleared here.
        squareLoadMoreJob?.let {
            if (it.isActive) {
                it.cancel()
                squareIsLoadingMore = false
                isLoadingMore = false
            }
        }
        // Set before launching, so the refreshing state is visible before the coroutine starts.
        isRefreshing = true
        squareRefreshJob = viewModelScope.launch {
            try {
                isSquareFeedMode = true
                currentSquareFeedType = normalizedFeedType
                currentSquareRadiusKm = normalizedRadius
                squareCurrentPage = 1
                squareHasMore = true
                loadMoreError = null
                refreshError = null
                // Without force, the old items stay visible until the new page replaces them. A
                // forced reload clears them first.
                if (forceRefresh || squareFeedItems.isEmpty()) {
                    squareFeedItems = emptyList()
                }

                val (lat, lng, radius) = resolveSquareLocationParams(normalizedRadius)
                Log.d(
                    "HomeViewModel",
                    "content/square page=1 feedType=$currentSquareFeedType radius=$radius lat=$lat lng=$lng " +
                        "(cached=${AuthStorage.lastLatLng != null})"
                )

                val result = squareRepository.getSquareContent(
                    page = squareCurrentPage,
                    limit = squarePageSize,
                    feedType = currentSquareFeedType,
                    lat = lat,
                    lng = lng,
                    radius = radius
                )
                // УбФТќ░уџётѕиТќ░тЈќТХѕТЌХСИЇтєЇтєЎтЁЦу╗ЊТъю
                ensureActive()
                when (result) {
                    is NetworkResult.Success -> {
                        squareData = result.data
                        squareFeedItems = result.data?.let { it.toFeedItems() }.orEmpty()
                        val itemCount = result.data?.let { it.pageItemCount() } ?: 0
                        // A full page means more may follow: 10 items against a page size of 10
                        // gives true, while 7 gives false. The result is mirrored into the shared
                        // hasMore.
                        squareHasMore = itemCount >= squarePageSize
                        hasMore = squareHasMore
                    }
                    is NetworkResult.Error -> {
                        Log.e(
                            "HomeViewModel",
                            "УјитЈќт╣┐тю║тєЁт«╣тц▒У┤Ц feedType=$currentSquareFeedType",
                            result.exception
                        )
                        // A failed refresh empties the feed and stops paging until the next
                        // refresh.
                        refreshError = result.exception.message
                        squareFeedItems = emptyList()
                        squareHasMore = false
                        hasMore = false
                    }
                }
            } finally {
                // When a newer refresh has cancelled this job, isRefreshing is left alone, because
                // that refresh set it and now owns it.
                if (isActive) isRefreshing = false
                squareFeedHasLoaded = true
            }
        }
    }

    /**
     * Reloads the current feed type and radius from page 1, clearing the shown items first.
     */
    fun refreshSquareContent() {
        refreshSquareFeed(currentSquareFeedType, currentSquareRadiusKm, forceRefresh = true)
    }

    fun loadMoreSquareContent() {
        // Returns at once while a page is loading, or after a short page has ended the feed.
        if (squareIsLoadingMore || !squareHasMore) return
        squareLoadMoreJob = viewModelScope.launch {
            squareIsLoadingMore = true
            isLoadingMore = true
            loadMoreError = null
            // Based on squareCurrentPage, which moves only after a page with items, so a failed
            // request asks for the same page again.
            val nextPage = squareCurrentPage + 1
            val (lat, lng, radius) = resolveSquareLocationParams(currentSquareRadiusKm)
            when (
                val result = squareRepository.getSquareContent(
                    page = nextPage,
                    limit = squarePageSize,
                    feedType = currentSquareFeedType,
                    lat = lat,
                    lng = lng,
                    radius = radius
                )
            ) {
                is NetworkResult.Success -> {
                    // If a refresh cancelled this job during the request, this throws and the
                    // stale page is dropped; that refresh has already cleared the loading flags.
                    ensureActive()
                    val page = result.data
                    if (page != null) {
                        val pageItems = page.pageItemCount()
                        squareData = squareData.mergeWith(page)
                        // Feed items are rebuilt from all merged pages rather than appended, so
                        // they always match squareData in full.
                        squareFeedItems = squareData?.let { it.toFeedItems() }.orEmpty()
                        if (pageItems > 0) {
                            squareCurrentPage = nextPage
                        }
                        // For example, page 2 with 4 items sets squareCurrentPage to 2 and ends
                        // paging, while 0 items leaves the page number unchanged and also ends
                        // paging.
                        squareHasMore = pageItems >= squarePageSize
                        hasMore = squareHasMore
                    } else {
                        // A success with no data ends paging.
                        squareHasMore = false
                        hasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    ensureActive()
                    Log.e("HomeViewModel", "тіаУййТЏ┤тцџт╣┐тю║тєЁт«╣тц▒У┤Ц", result.exception)
                    // An error keeps squareHasMore unchanged, so retryLoadMore can request the
                    // same page again.
                    loadMoreError = result.exception.message ?: "тіаУййтц▒У┤Ц№╝їуѓ╣тЄ╗жЄЇУ»Ћ"
                }
            }
            // Reached after both success and error, but not when ensureActive throws on
            // cancellation.
            squareIsLoadingMore = false
            isLoadingMore = false
        }
    }

    /**
     * уѓ╣Ух×
     * @param action ТЊЇСйюу▒╗тъІ№╝ѕ"like" СИ║уѓ╣Ух×№╝їтЁХС╗ќСИ║тЈќТХѕуѓ╣Ух×№╝Ѕ
     * @param contentType тєЁт«╣у▒╗тъІ
     * @param contentId тєЁт«╣ID
     * @param onResult ТЊЇСйюу╗ЊТъютЏъУ░Ѓ
     */
    fun likeContent(
        action: String, 
        contentType: String, 
        contentId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // On success, reports a message chosen by whether action equals "like". On a repository
        // error, it reports errorMessage(), and on an exception its message or a fixed fallback.
        viewModelScope.launch {
            try {
                when (val result = repository.likeContent(action, contentType, contentId)) {
                    is NetworkResult.Success -> {
                        onResult(true, if (action == "like") "уѓ╣Ух×ТѕљтіЪ" else "тЈќТХѕуѓ╣Ух×ТѕљтіЪ")
                    }
                    is NetworkResult.Error -> {
                        onResult(false, result.errorMessage())
                    }
                }
            } catch (e: Exception) {
                onResult(false, e.message ?: "уйЉу╗южћЎУ»»№╝їУ»иуеЇтљјжЄЇУ»Ћ")
            }
        }
    }
    
    /**
     * тѕиТќ░ТЋ░ТЇ«
     * @param sort Тјњт║ЈТќ╣т╝Ј, null ТЌХС┐ЮуЋЎтйЊтЅЇТјњт║Ј№╝ѕтѕЄТЇбТаЈуЏ«ТЌХТИЁуЕ║№╝Ѕ
     * @param channelId ТаЈуЏ«ID, СИј channelCode тЮЄСИ║ null ТЌХС┐ЮуЋЎтйЊтЅЇТаЈуЏ«
     * @param channelCode ТаЈуЏ«code, СИј channelId тЮЄСИ║ null ТЌХС┐ЮуЋЎтйЊтЅЇТаЈуЏ«
     */
    fun refresh(sort: String? = null, channelId: String? = null, channelCode: String? = null) {
        // isRefreshing is shared with the square feed, so a running refresh in either mode makes
        // this call do nothing.
        if (isRefreshing) return
        
        // With sort "hot", both channels are cleared. With a channel but no sort, sort becomes
        // null: refresh(channelId = "x") asks for channel x with no sort. refresh() with no
        // arguments reuses all three stored values.
        if (sort != null) {
            currentSort = sort
            // "hot" ТЌХТИЁуЕ║ТаЈуЏ«уГЏжђЅ
            if (sort == "hot") {
                currentChannelId = null
                currentChannelCode = null
            }
        }
        
        // ТїЄт«џТаЈуЏ«ТЌХС╝ўтЁѕСй┐ућеТаЈуЏ«
        if (channelId != null || channelCode != null) {
            currentChannelId = channelId
            currentChannelCode = channelCode
            // ТаЈуЏ«тѕЄТЇбТЌХ, тдѓТъюТ▓АС╝аsort, ТИЁуЕ║sort
            if (sort == null) {
                currentSort = null
            }
        }
        
        // Leaving feed mode makes loadMore and the retry methods go back to the activity list.
        viewModelScope.launch {
            isRefreshing = true
            isSquareFeedMode = false
            currentPage = 1
            loadMoreError = null
            refreshError = null
            
            // Always asks for page 1; loadMore continues from currentPage.
            when (val result = repository.getActivities(
                channelId = currentChannelId,
                channelCode = currentChannelCode,
                sort = currentSort,
                limit = pageSize,
                page = currentPage
            )) {
                is NetworkResult.Success -> {
                    // A success with null data leaves the previous list and hasMore unchanged.
                    // Otherwise hasMore compares the loaded count with the server total, so 10 of
                    // 25 gives true.
                    result.data?.let { data ->
                        activities = data.list
                        hasMore = activities.size < data.total
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("HomeViewModel", "У»иТ▒ѓТ┤╗тіетц▒У┤Ц", result.exception)
                    // A failed refresh keeps the previous list but stops paging until the next
                    // refresh.
                    refreshError = result.exception.message
                    hasMore = false
                }
            }
            
            isRefreshing = false
        }
    }
    
    /**
     * тѕиТќ░тЉеУЙ╣Т┤╗тіе
     */
    fun refreshNearbyActivities() {
        // Uses the same shared-flag guard as refresh and leaves isSquareFeedMode unchanged, so it
        // replaces the same activities list.
        if (isRefreshing) return

        viewModelScope.launch {
            isRefreshing = true
            currentPage = 1
            loadMoreError = null
            refreshError = null

            val (lat, lng) = AuthStorage.resolveLatLngStrings()
            Log.d("HomeViewModel", "nearby activities lat=$lat lng=$lng (cached=${AuthStorage.lastLatLng != null})")
            when (val result = repository.getNearbyActivities(
                lat = lat,
                lng = lng,
                page = currentPage,
                limit = pageSize
            )) {
                is NetworkResult.Success -> {
                    // Same rules as refresh: null data changes nothing, and hasMore compares the
                    // count with the total.
                    result.data?.let { data ->
                        activities = data.list
                        hasMore = activities.size < data.total
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("HomeViewModel", "У»иТ▒ѓтЉеУЙ╣Т┤╗тіетц▒У┤Ц", result.exception)
                    refreshError = result.exception.message
                    hasMore = false
                }
            }

            isRefreshing = false
        }
    }

    /**
     * т╝║тѕХжЄЇУ»ЋтѕиТќ░
     */
    fun retryRefresh() {
        // Repeats the last request of the active mode; the square branch forces a reload.
        if (isSquareFeedMode) {
            refreshSquareFeed(currentSquareFeedType, currentSquareRadiusKm, forceRefresh = true)
        } else {
            // Passing the stored values back reproduces the same filter. For example, with a
            // channel set and sort null, the channel branch sets sort to null again.
            refresh(currentSort, currentChannelId, currentChannelCode)
        }
    }

    /**
     * жЄЇУ»ЋтіаУййТЏ┤тцџ
     */
    fun retryLoadMore() {
        // Cleared here as well, because the load-more method may return at its guard without
        // touching the error.
        loadMoreError = null
        if (isSquareFeedMode) {
            loadMoreSquareContent()
        } else {
            loadMore()
        }
    }

    /**
     * тіаУййТЏ┤тцџ
     */
    fun loadMore() {
        // Feed mode is delegated first, so the activity-list guard below does not apply to it.
        if (isSquareFeedMode) {
            loadMoreSquareContent()
            return
        }

        // Stops while a page is loading, or once the list has reached the server total or failed a
        // refresh.
        if (isLoadingMore || !hasMore) return

        // Set before launching, so a second call before the coroutine starts is turned away by the
        // guard above.
        isLoadingMore = true
        loadMoreError = null
        viewModelScope.launch {
            try {
                val nextPage = currentPage + 1
                try {
                    Log.d("HomeViewModel", "т╝ђтДІтіаУййСИІСИђжАх: $nextPage, sort: $currentSort")
                    when (val result = repository.getActivities(
                        channelId = currentChannelId,
                        channelCode = currentChannelCode,
                        sort = currentSort,
                        limit = pageSize,
                        page = nextPage
                    )) {
                        is NetworkResult.Success -> {
                            val listData = result.data
                            Log.d("HomeViewModel", "тіаУййТѕљтіЪ: listSize=${listData?.list?.size ?: 0}")
                            // An empty or null page ends paging and keeps the page number.
                            if (listData != null && listData.list.isNotEmpty()) {
                                activities = mergeActivities(activities, listData.list)
                                currentPage = nextPage
                                // Compares the deduplicated count, so items dropped by
                                // mergeActivities do not count toward the total.
                                hasMore = activities.size < listData.total
                            } else {
                                hasMore = false
                            }
                        }
                        is NetworkResult.Error -> {
                            Log.e("HomeViewModel", "тіаУййТЏ┤тцџтц▒У┤Ц", result.exception)
                            // An error keeps hasMore unchanged, so retryLoadMore requests the same
                            // page again.
                            loadMoreError = result.exception.message ?: "тіаУййтц▒У┤Ц№╝їуѓ╣тЄ╗жЄЇУ»Ћ"
                        }
                    }
                } catch (e: Exception) {
                    Log.e("HomeViewModel", "тіаУййТЏ┤тцџт╝ѓтИИ", e)
                    loadMoreError = e.message ?: "тіаУййтц▒У┤Ц№╝їуѓ╣тЄ╗жЄЇУ»Ћ"
                }
            } finally {
                // Clears the flag on every exit, including cancellation and exceptions.
                isLoadingMore = false
            }
        }
    }

    /**
     * Appends incoming items whose activity_id is not yet present, keeping first occurrences. For
     * example, existing ids [1, 2] with incoming [2, 3, 3] give [1, 2, 3].
     */
    private fun mergeActivities(existing: List<ActivityItem>, incoming: List<ActivityItem>): List<ActivityItem> {
        if (incoming.isEmpty()) return existing
        val seen = existing.map { it.activity_id }.toMutableSet()
        val merged = existing.toMutableList()
        incoming.forEach { item ->
            if (seen.add(item.activity_id)) {
                merged.add(item)
            }
        }
        return merged
    }
    
    /**
     * тіаУййТЏ┤тцџтЉеУЙ╣Т┤╗тіе
     */
    fun loadMoreNearbyActivities() {
        // Uses the same guard, flags and page rules as loadMore, but with no feed-mode branch, and
        // pages with the location from AuthStorage.resolveLatLngStrings.
        if (isLoadingMore || !hasMore) return

        isLoadingMore = true
        loadMoreError = null
        viewModelScope.launch {
            val nextPage = currentPage + 1
            Log.d("HomeViewModel", "т╝ђтДІтіаУййСИІСИђжАх: $nextPage")
            val (lat, lng) = AuthStorage.resolveLatLngStrings()
            Log.d("HomeViewModel", "loadMore nearby lat=$lat lng=$lng (cached=${AuthStorage.lastLatLng != null})")
            try {
                try {
                    when (val result = repository.getNearbyActivities(
                        lat = lat,
                        lng = lng,
                        page = nextPage,
                        limit = pageSize
                    )) {
                        is NetworkResult.Success -> {
                            val listData = result.data
                            Log.d("HomeViewModel", "тіаУййТѕљтіЪ: listSize=${listData?.list?.size ?: 0}")
                            // Same rules as loadMore: an empty page ends paging, and otherwise the
                            // merged count is compared with the total.
                            if (listData != null && listData.list.isNotEmpty()) {
                                activities = mergeActivities(activities, listData.list)
                                currentPage = nextPage
                                hasMore = activities.size < listData.total
                            } else {
                                hasMore = false
                            }
                        }
                        is NetworkResult.Error -> {
                            Log.e("HomeViewModel", "тіаУййТЏ┤тцџтц▒У┤Ц", result.exception)
                            loadMoreError = result.exception.message ?: "тіаУййтц▒У┤Ц№╝їуѓ╣тЄ╗жЄЇУ»Ћ"
                        }
                    }
                } catch (e: Exception) {
                    Log.e("HomeViewModel", "тіаУййТЏ┤тцџт╝ѓтИИ", e)
                    loadMoreError = e.message ?: "тіаУййтц▒У┤Ц№╝їУ»иуеЇтљјжЄЇУ»Ћ"
                }
            } finally {
                isLoadingMore = false
            }
        }
    }
    
    /**
     * Т┤╗тіеТіЦтљЇ
     * @param activityId Т┤╗тіеID
     * @param body ТіЦтљЇтЈѓТЋ░№╝ѕтЈ»жђЅ№╝Ѕ
     * @param onResult ТіЦтљЇу╗ЊТъютЏъУ░Ѓ
     */
    fun registerActivity(
        activityId: String,
        body: Map<String, String>? = null,
        onResult: (Boolean, String) -> Unit
    ) {
        // body is passed to the repository unchanged, null when not given. The result reaches
        // onResult as a fixed success text, the error's errorMessage(), or an exception message
        // with a fallback.
        Log.d("HomeViewModel", "т╝ђтДІТіЦтљЇ№╝їТ┤╗тіеID: $activityId")
        viewModelScope.launch {
            try {
                val result = repository.registerActivity(activityId, body)
                Log.d("HomeViewModel", "ТіЦтљЇУ»иТ▒ѓт«їТѕљ№╝їу╗ЊТъю: $result")
                when (result) {
                    is NetworkResult.Success -> {
                        onResult(true, "ТіЦтљЇТѕљтіЪ")
                    }
                    is NetworkResult.Error -> {
                        Log.e("HomeViewModel", "ТіЦтљЇтц▒У┤Ц№╝їжћЎУ»»: ${result.errorMessage()}")
                        onResult(false, result.errorMessage())
                    }
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "ТіЦтљЇт╝ѓтИИ", e)
                onResult(false, e.message ?: "уйЉу╗южћЎУ»»№╝їУ»иуеЇтљјжЄЇУ»Ћ")
            }
        }
    }
    
    /**
     * тЁ│Т│еућеТѕи
     * @param userId УбФтЁ│Т│еуџёућеТѕиID
     * @param onResult тЁ│Т│еу╗ЊТъютЏъУ░Ѓ
     */
    fun followUser(userId: String, onResult: (Boolean, String) -> Unit) {
        // Uses the same callback pattern as registerActivity, through socialRepository.
        Log.d("HomeViewModel", "т╝ђтДІтЁ│Т│еућеТѕи№╝їућеТѕиID: $userId")
        viewModelScope.launch {
            try {
                val result = socialRepository.followUser(userId)
                Log.d("HomeViewModel", "тЁ│Т│еУ»иТ▒ѓт«їТѕљ№╝їу╗ЊТъю: $result")
                when (result) {
                    is NetworkResult.Success -> {
                        onResult(true, "тЁ│Т│еТѕљтіЪ")
                    }
                    is NetworkResult.Error -> {
                        Log.e("HomeViewModel", "тЁ│Т│етц▒У┤Ц№╝їжћЎУ»»: ${result.errorMessage()}")
                        onResult(false, result.errorMessage())
                    }
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "тЁ│Т│ет╝ѓтИИ", e)
                onResult(false, e.message ?: "уйЉу╗южћЎУ»»№╝їУ»иуеЇтљјжЄЇУ»Ћ")
            }
        }
    }
    
    /**
     * тЈќТХѕтЁ│Т│еућеТѕи
     * @param userId УбФтЈќТХѕтЁ│Т│еуџёућеТѕиID
     * @param onResult тЈќТХѕтЁ│Т│еу╗ЊТъютЏъУ░Ѓ
     */
    fun unfollowUser(userId: String, onResult: (Boolean, String) -> Unit) {
        // Mirrors followUser, calling unfollowUser instead.
        Log.d("HomeViewModel", "т╝ђтДІтЈќТХѕтЁ│Т│еућеТѕи№╝їућеТѕиID: $userId")
        viewModelScope.launch {
            try {
                val result = socialRepository.unfollowUser(userId)
                Log.d("HomeViewModel", "тЈќТХѕтЁ│Т│еУ»иТ▒ѓт«їТѕљ№╝їу╗ЊТъю: $result")
                when (result) {
                    is NetworkResult.Success -> {
                        onResult(true, "тЈќТХѕтЁ│Т│еТѕљтіЪ")
                    }
                    is NetworkResult.Error -> {
                        Log.e("HomeViewModel", "тЈќТХѕтЁ│Т│етц▒У┤Ц№╝їжћЎУ»»: ${result.errorMessage()}")
                        onResult(false, result.errorMessage())
                    }
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "тЈќТХѕтЁ│Т│ет╝ѓтИИ", e)
                onResult(false, e.message ?: "уйЉу╗южћЎУ»»№╝їУ»иуеЇтљјжЄЇУ»Ћ")
            }
        }
    }
}
