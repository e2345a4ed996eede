/*
 * Holds the state for a paged video feed that can come from one of four sources, exposed to
 * Compose through snapshot-backed properties. Each refresh function first records the source, then
 * starts a coroutine through launchFeedRefresh, resets that source's page counter and replaces
 * items with page 1. loadMore routes to a per-source pager that fetches the next page and appends
 * to items. All paths share items, hasMore, total and the generation counter. Each response is
 * checked against the generation it started with, and load-more also checks the source, so a late
 * response from an older request cannot overwrite a newer feed.
 */
package com.fenvovel.mryq.ui.feature.video

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.normalizePlayablePrograms
import com.fenvovel.mryq.api.content.resolvedProgramId
import com.fenvovel.mryq.api.content.withCreatorInfoFallback
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.normalizeFeedAuthors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VideoFeedViewModel : ViewModel() {
    /**
     * Decides which endpoint, page counter and page size loadMore uses; only the four refresh
     * functions change it.
     */
    enum class FeedSource {
        SPRING_FESTIVAL,
        NEARBY_MOMENTS,
        FOLLOWING,
        MY_SPRING_GALA,
    }

    internal val api = NetworkManager.create(ContentApiService::class.java)

    /**
     * Set synchronously before the refresh coroutine starts, so a load-more still in flight for
     * the old source sees the change when it resumes and drops its page.
     */
    var feedSource by mutableStateOf(FeedSource.SPRING_FESTIVAL)
        private set

    /**
     * Created on each Spring Festival refresh and reused by that feed's load-more calls, so every
     * later page is requested with the same seed as page 1.
     */
    private var seed: String? = null
    /**
     * Kept across nearby pages so the excluded moment is filtered from page 1 and from every
     * appended page.
     */
    private var excludeMomentId: String? = null
    private var refreshJob: Job? = null
    /**
     * Only grows; a coroutine compares its captured value with this to tell whether a newer
     * refresh has started since it began.
     */
    private var refreshGeneration: Int = 0

    /**
     * Returns the user id, or "guest" when none is stored or it is blank, joined by an underscore
     * to a 17-digit timestamp from the pattern below in the US locale.
     */
    private fun newSeed(): String {
        val userId = AuthStorage.getUserId()?.takeIf { it.isNotBlank() } ?: "guest"
        val timestamp = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(Date())
        return "${userId}_$timestamp"
    }

    /**
     * Each counter holds the last page accepted for its source: a refresh resets it to 1, and only
     * a load-more that accepts a response moves it forward.
     */
    internal var currentPage = 1
    private var nearbyPage = 1
    private var followingPage = 1
    private var mySpringGalaPage = 1
    /**
     * Remembers which endpoint produced page 1 of the user's own programs, so later pages are read
     * from the same endpoint.
     */
    private var mySpringGalaUsesCreatedApi = true
    internal val pageSize = 5
    internal val nearbyPageSize = 10
    internal val followingPageSize = 20

    /**
     * True once a later refresh has bumped the counter past the captured value.
     */
    private fun isStaleRefresh(generation: Int): Boolean = generation != refreshGeneration

    // Each refresh bumps the generation so results of superseded refreshes are ignored.
    private fun launchFeedRefresh(
        onStart: () -> Unit = {},
        block: suspend (generation: Int) -> Unit
    ) {
        // Cancelling the previous refresh stops its request, but its finally block still runs; the
        // generation check there keeps it from clearing the new refresh's flag.
        refreshJob?.cancel()
        // Pre-increment, so the captured value equals the new counter and isStaleRefresh is false
        // until the next refresh.
        val generation = ++refreshGeneration
        refreshJob = viewModelScope.launch {
            isRefreshing = true
            try {
                onStart()
                block(generation)
            } finally {
                // Only the latest refresh clears isRefreshing. A superseded one leaves the flag to
                // its successor, which has already set it to true.
                if (!isStaleRefresh(generation)) {
                    isRefreshing = false
                }
            }
        }
    }

    var items by mutableStateOf<List<ProgramItem>>(emptyList())
        private set

    var isRefreshing by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(true)
        private set

    /**
     * Item count reported by the server for the current source; the Spring Festival, following and
     * own-program pagers compare items.size with it.
     */
    private var total = 0

    fun refreshNearbyMoments(excludeId: String?) {
        feedSource = FeedSource.NEARBY_MOMENTS
        // onStart clears items inside the coroutine, after isRefreshing is set, unlike
        // refreshFollowing, which clears before launching.
        launchFeedRefresh(onStart = { items = emptyList() }) { generation ->
            nearbyPage = 1
            // Trimmed, and a blank value becomes null so no id is filtered out.
            excludeMomentId = excludeId?.trim()?.takeIf { it.isNotBlank() }
            val (lat, lng) = AuthStorage.resolveLatLngStrings()
            when (
                val result = safeApiCall {
                    api.getUserFeeds(
                        page = 1,
                        pageSize = nearbyPageSize,
                        location_id = null,
                        latitude = lat,
                        longitude = lng
                    )
                }
            ) {
                is NetworkResult.Success -> {
                    // Checked after the suspending call, because a newer refresh may have started
                    // while this request was running.
                    if (isStaleRefresh(generation)) return@launchFeedRefresh
                    items = result.data?.list.orEmpty().normalizeFeedAuthors()
                        .mapNotNull { it.toMomentProgramItem() }
                        .filter { it.id != excludeMomentId }
                    // The test uses the size after filtering. For example, a full page of 10 that
                    // contains the excluded moment leaves 9, so hasMore becomes false.
                    hasMore = items.size >= nearbyPageSize
                }

                is NetworkResult.Error -> {
                    if (isStaleRefresh(generation)) return@launchFeedRefresh
                    Log.e("VideoFeedViewModel", "获取附近动态视频失败", result.exception)
                    items = emptyList()
                    hasMore = false
                }
            }
        }
    }

    fun refreshFollowing() {
        Log.i("VideoFeedTab", "refreshFollowing: start, clear items")
        feedSource = FeedSource.FOLLOWING
        // Cleared synchronously, so the list is empty before the coroutine is scheduled.
        items = emptyList()
        launchFeedRefresh { generation ->
            followingPage = 1
            Log.i("VideoFeedTab", "refreshFollowing: request gen=$generation GET content/combined-following")
            when (val result = safeApiCall { api.getCombinedFollowing(page = 1, pageSize = followingPageSize) }) {
                is NetworkResult.Success -> {
                    if (isStaleRefresh(generation)) {
                        Log.w("VideoFeedTab", "refreshFollowing: stale gen=$generation, ignore response")
                        return@launchFeedRefresh
                    }
                    val resp = result.data
                    val rawList = resp?.list.orEmpty()
                    Log.i(
                        "VideoFeedTab",
                        "refreshFollowing: response gen=$generation dataNull=${resp == null} total=${resp?.total} rawSize=${rawList.size}"
                    )
                    if (rawList.isNotEmpty()) {
                        val first = rawList.first()
                        Log.i(
                            "VideoFeedTab",
                            "refreshFollowing: raw[0] id='${first.id}' title='${first.title.take(30)}' creator=${first.creator?.nickname} video=${first.video_url?.take(50)}"
                        )
                    } else {
                        Log.w("VideoFeedTab", "refreshFollowing: API returned empty list")
                    }
                    // This normalized list, not the raw list, becomes items; the log below reports
                    // when every raw entry was filtered out.
                    val parsed = rawList.normalizePlayablePrograms()
                    Log.i(
                        "VideoFeedTab",
                        "refreshFollowing: parsed gen=$generation normalized=${parsed.size} head=${feedTabHeadSummary(parsed)}"
                    )
                    if (rawList.isNotEmpty() && parsed.isEmpty()) {
                        Log.w(
                            "VideoFeedTab",
                            "refreshFollowing: all filtered! rawHead=${rawList.take(3).joinToString(" | ") { "id='${it.id}' resolved='${it.resolvedProgramId()}' video=${!it.video_url.isNullOrBlank()}" }}"
                        )
                    }
                    items = parsed
                    Log.i("VideoFeedTab", "refreshFollowing: done items.size=${items.size}")
                    // Falls back to the parsed count when the response or its total is missing.
                    total = resp?.total ?: parsed.size
                    // Uses the server total only when it is positive; for example, total 45 with
                    // 20 items gives true. Otherwise a full page of 20 counts as "maybe more".
                    hasMore = if ((resp?.total ?: 0) > 0) {
                        items.size < total
                    } else {
                        parsed.size >= followingPageSize
                    }
                }

                is NetworkResult.Error -> {
                    if (isStaleRefresh(generation)) return@launchFeedRefresh
                    val error = result.exception
                    Log.e("VideoFeedTab", "refreshFollowing: FAIL gen=$generation ${error::class.java.simpleName}: ${error.message}")
                    Log.e("VideoFeedTab", "refreshFollowing: FAIL stack", error)
                    items = emptyList()
                    hasMore = false
                }
            }
        }
    }

    fun refresh() {
        feedSource = FeedSource.SPRING_FESTIVAL
        launchFeedRefresh(onStart = { items = emptyList() }) { generation ->
            currentPage = 1
            val currentSeed = newSeed().also { seed = it }
            when (val result = safeApiCall { api.getSpringFestivalPrograms(page = 1, pageSize = pageSize, seed = currentSeed) }) {
                is NetworkResult.Success -> {
                    if (isStaleRefresh(generation)) return@launchFeedRefresh
                    val resp = result.data
                    if (resp != null) {
                        // Entries without a video URL are dropped, yet hasMore still compares
                        // against the server total. For example, total 12 with 4 of 5 kept gives 4
                        // < 12, so paging continues.
                        items = resp.list.filter { !it.video_url.isNullOrBlank() }
                        total = resp.total
                        hasMore = items.size < total
                    } else {
                        items = emptyList()
                        total = 0
                        hasMore = false
                    }
                }

                is NetworkResult.Error -> {
                    if (isStaleRefresh(generation)) return@launchFeedRefresh
                    Log.e("VideoFeedViewModel", "获取视频失败", result.exception)
                    items = emptyList()
                    hasMore = false
                }
            }
        }
    }

    fun refreshMySpringGalaPrograms() {
        feedSource = FeedSource.MY_SPRING_GALA
        launchFeedRefresh(onStart = { items = emptyList() }) { generation ->
            mySpringGalaPage = 1
            // No endpoint is passed here, so the created endpoint is tried first and the status
            // endpoint is used as the fallback.
            when (val result = loadMySpringGalaProgramsPage(page = 1)) {
                is MySpringGalaProgramsPage.Success -> {
                    if (isStaleRefresh(generation)) return@launchFeedRefresh
                    items = result.programs
                    total = result.total
                    hasMore = items.size < total
                    // Stored so loadMoreMySpringGalaPrograms keeps using the endpoint that served
                    // page 1.
                    mySpringGalaUsesCreatedApi = result.usesCreatedApi
                }

                is MySpringGalaProgramsPage.Empty -> {
                    if (isStaleRefresh(generation)) return@launchFeedRefresh
                    Log.e("VideoFeedViewModel", "获取我的春晚作品失败", result.error)
                    items = emptyList()
                    total = 0
                    hasMore = false
                }
            }
        }
    }

    /**
     * Only the current source is paged; the other sources' counters keep their values.
     */
    fun loadMore() {
        when (feedSource) {
            FeedSource.SPRING_FESTIVAL -> loadMoreSpringFestival()
            FeedSource.NEARBY_MOMENTS -> loadMoreNearbyMoments()
            FeedSource.FOLLOWING -> loadMoreFollowing()
            FeedSource.MY_SPRING_GALA -> loadMoreMySpringGalaPrograms()
        }
    }

    private fun loadMoreMySpringGalaPrograms() {
        // Stops overlapping load-more calls and calls made after the end has been reached.
        if (isLoadingMore || !hasMore) return
        viewModelScope.launch {
            isLoadingMore = true
            val nextPage = mySpringGalaPage + 1
            // Captured before the request, so a refresh that starts meanwhile makes this page
            // stale.
            val generation = refreshGeneration
            val result = loadMySpringGalaProgramsPage(nextPage, mySpringGalaUsesCreatedApi)
            if (feedSource != FeedSource.MY_SPRING_GALA || isStaleRefresh(generation)) {
                isLoadingMore = false
                return@launch
            }
            when (result) {
                is MySpringGalaProgramsPage.Success -> {
                    if (result.programs.isNotEmpty()) {
                        // Compares trimmed ids, so the same program with surrounding whitespace is
                        // still treated as a duplicate.
                        val existingIds = items.map { it.id.trim() }.toSet()
                        val newItems = result.programs.filter { it.id.trim() !in existingIds }
                        items = items + newItems
                        mySpringGalaPage = nextPage
                        total = result.total
                        hasMore = items.size < total
                    } else {
                        // An empty page ends paging even if the total suggests more items.
                        hasMore = false
                    }
                }

                is MySpringGalaProgramsPage.Empty -> {
                    Log.e("VideoFeedViewModel", "加载更多我的春晚作品失败", result.error)
                    // Empty is returned only for a network error, and here it also stops paging
                    // until the next refresh.
                    hasMore = false
                }
            }
            isLoadingMore = false
        }
    }

    /**
     * With a known endpoint it reads that endpoint alone. With null it returns the created
     * endpoint's page only when that page has programs; otherwise the status endpoint's result is
     * returned.
     */
    private suspend fun loadMySpringGalaProgramsPage(
        page: Int,
        usesCreatedApi: Boolean? = null
    ): MySpringGalaProgramsPage {
        if (usesCreatedApi != null) {
            return readMySpringGalaProgramsPage(page, usesCreatedApi)
        }
        // No known preference yet: try the created API first and fall back when it yields nothing.
        val createdJson = readMySpringGalaProgramsPage(page, usesCreatedApi = true)
        // When the created call fails or returns nothing, its result is discarded, including the
        // error, and the status endpoint decides the outcome.
        if (createdJson is MySpringGalaProgramsPage.Success && createdJson.programs.isNotEmpty()) {
            return createdJson
        }
        return readMySpringGalaProgramsPage(page, usesCreatedApi = false)
    }

    /**
     * Both endpoints are read with a page size of 50, whatever the feed page sizes are.
     */
    private suspend fun readMySpringGalaProgramsPage(
        page: Int,
        usesCreatedApi: Boolean
    ): MySpringGalaProgramsPage {
        val result = safeApiCall {
            if (usesCreatedApi) {
                api.getMySpringGalaPrograms(page = page, pageSize = 50)
            } else {
                api.getMySpringGalaProgramsByStatus(page = page, pageSize = 50)
            }
        }
        return when (result) {
            is NetworkResult.Success -> {
                val resp = result.data
                val programs = resp?.list
                    ?.filter { !it.video_url.isNullOrBlank() }
                    ?.map { it.withCreatorInfoFallback(true) }
                    ?: emptyList()
                MySpringGalaProgramsPage.Success(
                    programs = programs,
                    total = resp?.total ?: programs.size,
                    usesCreatedApi = usesCreatedApi
                )
            }

            is NetworkResult.Error -> MySpringGalaProgramsPage.Empty(result.exception)
        }
    }

    private fun loadMoreSpringFestival() {
        if (isLoadingMore || !hasMore) return
        viewModelScope.launch {
            isLoadingMore = true
            val nextPage = currentPage + 1
            val generation = refreshGeneration
            // Reuses the seed from the last refresh; a new one is generated only if no refresh has
            // set it.
            val currentSeed = seed ?: newSeed().also { seed = it }
            when (val result = safeApiCall { api.getSpringFestivalPrograms(page = nextPage, pageSize = pageSize, seed = currentSeed) }) {
                is NetworkResult.Success -> {
                    // Load-more coroutines drop the page when the feed source changed or a newer
                    // refresh started while the request was running.
                    if (feedSource != FeedSource.SPRING_FESTIVAL || isStaleRefresh(generation)) {
                        isLoadingMore = false
                        return@launch
                    }
                    val data = result.data
                    if (data != null) {
                        val newItems = data.list.filter { !it.video_url.isNullOrBlank() }
                        if (newItems.isNotEmpty()) {
                            // Appended without an id check, unlike the other pagers.
                            items = items + newItems
                            currentPage = nextPage
                            total = data.total
                            hasMore = items.size < total
                        } else {
                            // A page with no playable entries ends paging.
                            hasMore = false
                        }
                    } else {
                        hasMore = false
                    }
                }

                is NetworkResult.Error -> {
                    // hasMore and currentPage stay unchanged, so a later loadMore retries the same
                    // page.
                    Log.e("VideoFeedViewModel", "加载更多视频失败", result.exception)
                }
            }
            isLoadingMore = false
        }
    }

    private fun loadMoreNearbyMoments() {
        if (isLoadingMore || !hasMore) return
        viewModelScope.launch {
            isLoadingMore = true
            val nextPage = nearbyPage + 1
            val generation = refreshGeneration
            val (lat, lng) = AuthStorage.resolveLatLngStrings()
            when (
                val result = safeApiCall {
                    api.getUserFeeds(
                        page = nextPage,
                        pageSize = nearbyPageSize,
                        location_id = null,
                        latitude = lat,
                        longitude = lng
                    )
                }
            ) {
                is NetworkResult.Success -> {
                    if (feedSource != FeedSource.NEARBY_MOMENTS || isStaleRefresh(generation)) {
                        isLoadingMore = false
                        return@launch
                    }
                    // Mutable, so that add() in the filter below also drops ids repeated within
                    // the new page: add returns false for an id already present.
                    val existing = items.map { it.id }.toMutableSet()
                    val moments = result.data?.list.orEmpty().normalizeFeedAuthors()
                        .mapNotNull { it.toMomentProgramItem() }
                        .filter { it.id != excludeMomentId }
                        .filter { existing.add(it.id) }
                    if (moments.isNotEmpty()) {
                        items = items + moments
                        nearbyPage = nextPage
                    }
                    // Based on the count of new, kept moments. A full page containing duplicates
                    // or the excluded id therefore ends paging.
                    hasMore = moments.size >= nearbyPageSize
                }

                is NetworkResult.Error -> {
                    // hasMore and nearbyPage stay unchanged, so the same page can be retried.
                    Log.e("VideoFeedViewModel", "加载更多附近动态视频失败", result.exception)
                }
            }
            isLoadingMore = false
        }
    }

    private fun loadMoreFollowing() {
        if (isLoadingMore || !hasMore) return
        viewModelScope.launch {
            isLoadingMore = true
            val nextPage = followingPage + 1
            val generation = refreshGeneration
            when (val result = safeApiCall { api.getCombinedFollowing(page = nextPage, pageSize = followingPageSize) }) {
                is NetworkResult.Success -> {
                    if (feedSource != FeedSource.FOLLOWING || isStaleRefresh(generation)) {
                        isLoadingMore = false
                        return@launch
                    }
                    val data = result.data
                    if (data != null) {
                        // Compares trimmed resolved ids, the same key used to match normalized
                        // following items.
                        val existingIds = items.map { it.resolvedProgramId().trim() }.toSet()
                        val newItems = data.list.normalizePlayablePrograms()
                            .filter { it.resolvedProgramId().trim() !in existingIds }
                        if (newItems.isNotEmpty()) {
                            items = items + newItems
                            // total is updated only when new items arrive.
                            total = data.total
                        }
                        // Advances even when every item was a duplicate, so the next call asks for
                        // the page after this one.
                        followingPage = nextPage
                        // Trusts the server total only when it is positive and this page had
                        // entries; otherwise 20 new items after deduplication count as "maybe
                        // more".
                        hasMore = if (data.total > 0 && !data.list.isNullOrEmpty()) {
                            items.size < data.total
                        } else {
                            newItems.size >= followingPageSize
                        }
                    } else {
                        hasMore = false
                    }
                }

                is NetworkResult.Error -> {
                    // hasMore and followingPage stay unchanged, so a later call retries the same
                    // page.
                    Log.e("VideoFeedViewModel", "加载更多关注视频失败", result.exception)
                }
            }
            isLoadingMore = false
        }
    }

    /**
     * Result of one own-programs read: Success carries the kept programs, the total and the
     * endpoint used, and Empty carries the network error.
     */
    private sealed class MySpringGalaProgramsPage {
        data class Success(
            val programs: List<ProgramItem>,
            val total: Int,
            val usesCreatedApi: Boolean
        ) : MySpringGalaProgramsPage()

        data class Empty(val error: Throwable) : MySpringGalaProgramsPage()
    }
}

/** 日志用：列表前 3 条的 id 与是否带视频地址。 */
private fun feedTabHeadSummary(items: List<ProgramItem>): String =
    items.take(3).joinToString(" | ") { "id='${it.resolvedProgramId()}' video=${!it.video_url.isNullOrBlank()}" }
