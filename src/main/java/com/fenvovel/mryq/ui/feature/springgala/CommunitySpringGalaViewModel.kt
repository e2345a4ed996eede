/*
 * Keeps the state of a Compose screen that lists community spring gala programs. It loads those
 * programs in pages, filtered by region and sort, and copies vote, favorite and creator-follow
 * results back into the list held in memory. The filter setters call refresh, which reloads page 1
 * and then fetches the user's own program, while loadMore appends later pages. listGeneration
 * makes loadMore drop any page it requested before a newer refresh. Follow results are kept in
 * followStates so pages loaded later show them too, and busyFollowUserIds blocks a second request
 * for a user while one is still running.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.mergeSpringFestivalLikeCount
import com.fenvovel.mryq.api.content.resolvedCreator
import com.fenvovel.mryq.api.content.resolvedIsFollowingCreator
import com.fenvovel.mryq.api.content.resolvedLikeCount
import com.fenvovel.mryq.api.content.withCreatorFollowing
import com.fenvovel.mryq.api.social.SocialApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * 社区春晚 ViewModel
 */
class CommunitySpringGalaViewModel : ViewModel() {
    /**
     * Both services are created once for each ViewModel: list, vote and favorite calls go through
     * contentApiService, and follow calls go through socialApiService.
     */
    private val contentApiService = NetworkManager.create(ContentApiService::class.java)
    private val socialApiService = NetworkManager.create(SocialApiService::class.java)

    /**
     * This list is always replaced with a new one and never changed in place, so Compose sees each
     * change: refresh replaces it, loadMore appends to it, and vote, favorite and follow results
     * remap single entries.
     */
    var programs by mutableStateOf<List<ProgramItem>>(emptyList())
        private set

    /**
     * The first entry of the user's own created programs, fetched with pageSize 1 after each
     * refresh; if that request fails, the previous value stays.
     */
    var myProgram by mutableStateOf<ProgramItem?>(null)
        private set

    /**
     * The server total from the last successful page; it becomes 0 after a failed refresh or one
     * with no body.
     */
    var totalCount by mutableStateOf(0)
        private set

    /**
     * An empty or blank region means no filter: refresh and loadMore send null for it.
     */
    var selectedProvince by mutableStateOf("")
        private set
    var selectedCity by mutableStateOf("")
        private set
    /**
     * Passed unchanged as a list request parameter by both refresh and loadMore.
     */
    var sort by mutableStateOf<String?>(null)
        private set
    var dateSort by mutableStateOf<String?>(null)
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    /**
     * The exception message of the last failed refresh, cleared when the next refresh starts.
     */
    var refreshError by mutableStateOf<String?>(null)
        private set

    var isLoadingMore by mutableStateOf(false)
        private set

    /**
     * Starts true so the first loadMore can run, and turns false once the loaded count reaches the
     * total, a page comes back empty, or a refresh fails.
     */
    var hasMore by mutableStateOf(true)
        private set

    /**
     * The last page merged into programs; refresh resets it to 1, and loadMore moves it forward
     * only after a page that is not empty.
     */
    private var currentPage = 1
    private val pageSize = 10
    private var refreshPending = false
    /**
     * Each refresh call increments this. loadMore saves it before its request and drops the result
     * if it has changed, for example a page 2 for an old region that arrives after the region
     * changed.
     */
    private var listGeneration = 0
    /**
     * Follow results from this ViewModel's own requests, keyed by user id. They take priority over
     * the follow field on items that are loaded later.
     */
    private var followStates: Map<String, Boolean> = emptyMap()
    /**
     * User ids with a follow request still running; the UI can observe this, and toggleFollowUser
     * ignores repeated taps for these ids.
     */
    var busyFollowUserIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Returns the follow state recorded in this session, or fallback if this user has not been
     * followed or unfollowed here.
     */
    fun isFollowingCreator(userId: String, fallback: Boolean = false): Boolean =
        followStates[userId] ?: fallback

    /**
     * Puts recorded follow results onto newly loaded items, so a follow made earlier is not lost
     * when the server page carries an older value; items with a blank creator id or no recorded
     * state are returned unchanged.
     */
    private fun applyFollowStates(items: List<ProgramItem>): List<ProgramItem> {
        return items.map { item ->
            val userId = item.resolvedCreator().user_id.orEmpty()
            val followedFromList = followStates[userId]
            if (userId.isBlank() || followedFromList == null) item
            else item.withCreatorFollowing(followedFromList)
        }
    }

    /**
     * Records the result, then updates every listed program by this creator, since one user can
     * have several programs in the list.
     */
    private fun setFollowState(userId: String, isFollowing: Boolean) {
        followStates = followStates + (userId to isFollowing)
        programs = programs.map { item ->
            if (item.resolvedCreator().user_id == userId) {
                item.withCreatorFollowing(isFollowing)
            } else item
        }
    }

    /**
     * 更新地区筛选并刷新列表
     */
    fun updateRegion(province: String, city: String) {
        // Returning early skips a reload when the same region is picked again.
        if (selectedProvince == province && selectedCity == city) return
        selectedProvince = province
        selectedCity = city
        refresh()
    }

    /**
     * Unlike updateRegion, this refreshes even when the value has not changed; updateDateSort does
     * the same.
     */
    fun updateSort(sort: String?) {
        this.sort = sort
        refresh()
    }

    fun updateDateSort(dateSort: String?) {
        this.dateSort = dateSort
        refresh()
    }

    /**
     * 刷新列表
     */
    fun refresh() {
        // A page still loading for the previous filter is not appended.
        listGeneration++
        // Only one refresh runs at a time. Calls made during it start another refresh once it ends.
        if (isRefreshing) {
            refreshPending = true
            return
        }
        viewModelScope.launch {
            isRefreshing = true
            refreshError = null
            // Reset before the request is built, so the request asks for page 1, and later
            // loadMore calls continue from page 2.
            currentPage = 1
            // 省、市为空时不作为筛选条件
            when (val result = safeApiCall {
                val province = if (selectedProvince.isNotBlank()) selectedProvince else null
                val city = if (selectedCity.isNotBlank()) selectedCity else null
                contentApiService.getSpringFestivalPrograms(
                    null,
                    sort,
                    dateSort,
                    province,
                    city,
                    currentPage,
                    pageSize
                )
            }) {
                is NetworkResult.Success -> {
                    if (result.data != null) {
                        programs = applyFollowStates(result.data.list)
                        // Example: a total of 23 with a first page of 10 items gives 10 < 23, so
                        // hasMore stays true.
                        totalCount = result.data.total
                        hasMore = programs.size < result.data.total
                    } else {
                        // A success with no body is treated as an empty list with nothing more to
                        // load.
                        programs = emptyList()
                        totalCount = 0
                        hasMore = false
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("CommunitySpringGalaViewModel", "获取节目列表失败", result.exception)
                    // A failed refresh clears the list and stops loadMore until the next refresh;
                    // the UI gets the reason through refreshError.
                    programs = emptyList()
                    totalCount = 0
                    hasMore = false
                    refreshError = result.exception.message
                }
            }

            // 加载我的节目
            when (val result = safeApiCall {
                // Runs after the list request whatever its outcome; on error, myProgram keeps its
                // previous value.
                contentApiService.getMyCreatedSpringFestivalPrograms(page = 1, pageSize = 1)
            }) {
                is NetworkResult.Success -> {
                    // 使用列表中的第一个作为"我的节目"
                    myProgram = result.data?.list?.firstOrNull()
                }
                is NetworkResult.Error -> {
                    Log.e("CommunitySpringGalaViewModel", "获取我的节目失败", result.exception)
                }
            }

            // This is cleared only after both requests finish, so refresh calls made until then are
            // run afterwards.
            isRefreshing = false
            // Any number of calls during one run lead to just one extra refresh, which uses the
            // latest filters and increments listGeneration again.
            if (refreshPending) {
                refreshPending = false
                refresh()
            }
        }
    }

    /**
     * 加载更多
     */
    fun loadMore() {
        // refresh does not set isLoadingMore, so a page load can overlap a refresh; the generation
        // check below deals with that overlap.
        if (isLoadingMore || !hasMore) return
        viewModelScope.launch {
            isLoadingMore = true
            val generation = listGeneration
            // Example: after a refresh, currentPage is 1 and this asks for page 2; a failed
            // attempt leaves currentPage as it was, so the next call asks for the same page again.
            val nextPage = currentPage + 1
            when (val result = safeApiCall {
                val province = if (selectedProvince.isNotBlank()) selectedProvince else null
                val city = if (selectedCity.isNotBlank()) selectedCity else null
                contentApiService.getSpringFestivalPrograms(
                    null,
                    sort,
                    dateSort,
                    province,
                    city,
                    nextPage,
                    pageSize
                )
            }) {
                is NetworkResult.Success -> {
                    // A page with a changed generation or a null body is dropped, but
                    // isLoadingMore is still cleared below.
                    if (result.data != null && generation == listGeneration) {
                        val newItems = result.data.list
                        if (newItems.isNotEmpty()) {
                            programs = programs + applyFollowStates(newItems)
                            currentPage = nextPage
                            totalCount = result.data.total
                            // Example with a total of 23: pages 2 and 3 raise the size to 20 and
                            // then 23, and 23 < 23 is false, so paging stops.
                            hasMore = programs.size < result.data.total
                        } else {
                            // An empty page ends paging even if the total says more items exist.
                            hasMore = false
                        }
                    }
                }
                is NetworkResult.Error -> {
                    // A failure is only logged; hasMore is unchanged, so scrolling again retries
                    // the same page.
                    Log.e("CommunitySpringGalaViewModel", "加载更多节目失败", result.exception)
                }
            }
            isLoadingMore = false
        }
    }

    /**
     * 投票
     */
    fun voteProgram(programId: String, onSuccess: (Int) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            when (val result = safeApiCall { contentApiService.likeSpringFestivalProgram(programId) }) {
                is NetworkResult.Success -> {
                    // 更新本地节目数据
                    val response = result.data
                    // If the server body is null or the program is not in the list, neither
                    // callback runs.
                    val oldProgram = programs.firstOrNull { it.id == programId }
                    if (response != null && oldProgram != null) {
                        // The new vote state comes from flipping the local is_voted, with null
                        // counted as not voted, so null becomes voted.
                        val isVoted = !(oldProgram.is_voted ?: false)
                        // The server votes, the local resolved count and the new state are merged
                        // into one number, which is written to all the count fields below.
                        val nextVoteCount = mergeSpringFestivalLikeCount(
                            response.votes,
                            oldProgram.resolvedLikeCount(),
                            isVoted
                        )
                        programs = programs.map { program ->
                            if (program.id == programId) {
                                program.copy(
                                    vote_count = nextVoteCount,
                                    virtual_vote_count = nextVoteCount,
                                    is_voted = isVoted,
                                    vote_user_count = nextVoteCount
                                )
                            } else {
                                program
                            }
                        }
                        onSuccess(nextVoteCount)
                    }
                }
                is NetworkResult.Error -> {
                    Log.e("CommunitySpringGalaViewModel", "投票失败", result.exception)
                    onError("投票失败，请稍后重试")
                }
            }
        }
    }

    /**
     * 列表卡片上的投票：结果回调给出是否成功，以及投票后的状态（"liked" 为已投票，其余为已取消）。
     */
    fun vote(programId: String, onResult: (success: Boolean, newStatus: String?) -> Unit) {
        // Reads is_voted after voteProgram has already replaced programs, so it sees the flipped
        // value.
        voteProgram(
            programId,
            onSuccess = {
                val voted = programs.firstOrNull { it.id == programId }?.is_voted == true
                onResult(true, if (voted) "liked" else "unliked")
            },
            onError = { onResult(false, null) }
        )
    }

    /**
     * 关注节目
     */
    fun favoriteProgram(programId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Only after the server succeeds is is_favorited set to true on the matching id; on
            // failure the exception message is preferred over the fixed text.
            when (val result = safeApiCall { contentApiService.favoriteSpringFestivalProgram(programId) }) {
                is NetworkResult.Success -> {
                    // 更新本地 is_bgm_favorited 状态
                    programs = programs.map { program ->
                        if (program.id == programId) {
                            program.copy(is_favorited = true)
                        } else {
                            program
                        }
                    }
                    onResult(true, "关注成功")
                }
                is NetworkResult.Error -> {
                    Log.e("CommunitySpringGalaViewModel", "关注节目失败", result.exception)
                    onResult(false, result.exception.message ?: "关注失败，请稍后重试")
                }
            }
        }
    }

    /**
     * 取消关注节目
     */
    fun unfavoriteProgram(programId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Works like favoriteProgram, but sets is_favorited to false.
            when (val result = safeApiCall { contentApiService.unfavoriteSpringFestivalProgram(programId) }) {
                is NetworkResult.Success -> {
                    // 更新本地 is_bgm_favorited 状态
                    programs = programs.map { program ->
                        if (program.id == programId) {
                            program.copy(is_favorited = false)
                        } else {
                            program
                        }
                    }
                    onResult(true, "取消关注成功")
                }
                is NetworkResult.Error -> {
                    Log.e("CommunitySpringGalaViewModel", "取消关注节目失败", result.exception)
                    onResult(false, result.exception.message ?: "取消关注失败，请稍后重试")
                }
            }
        }
    }

    fun followUser(userId: String, onResult: (Boolean, String) -> Unit) {
        // isFollowing means the current state, so false here sends a follow request.
        toggleFollowUser(userId, isFollowing = false, onResult)
    }

    fun unfollowUser(userId: String, onResult: (Boolean, String) -> Unit) {
        // Passing true as the current state sends an unfollow request.
        toggleFollowUser(userId, isFollowing = true, onResult)
    }

    /**
     * 关注 / 取消关注节目的发布者；当前状态取本次会话的关注结果，没有时用节目里的字段。失败时提示原因。
     */
    fun toggleFollow(item: ProgramItem, context: Context) {
        val userId = item.resolvedCreator().user_id.orEmpty()
        // The current state comes from the session map first, then from the item's own field; only
        // failures are shown, as a toast, including a blank creator id.
        toggleFollowUser(userId, isFollowingCreator(userId, item.resolvedIsFollowingCreator())) { success, message ->
            if (!success) CustomToast.failure(context, message)
        }
    }

    fun toggleFollowUser(userId: String, isFollowing: Boolean, onResult: (Boolean, String) -> Unit) {
        // The trimmed id is used both as the busy key and in the request, so " u1" and "u1" share
        // one busy entry.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            onResult(false, "用户信息缺失")
            return
        }
        // A repeat call for a user whose request is still running returns without calling
        // onResult.
        if (normalizedUserId in busyFollowUserIds) return

        // The id is marked busy before the coroutine starts, so a second call made right away
        // already sees it.
        busyFollowUserIds = busyFollowUserIds + normalizedUserId
        viewModelScope.launch {
            try {
                val request = if (isFollowing) {
                    safeApiCall {
                        socialApiService.unfollowUser(normalizedUserId)
                    }
                } else {
                    safeApiCall {
                        socialApiService.followUser(mapOf("user_id" to normalizedUserId))
                    }
                }
                when (request) {
                    is NetworkResult.Success -> {
                        // Only a success flips the state; a failure leaves followStates and
                        // programs unchanged.
                        val nextFollowing = !isFollowing
                        setFollowState(normalizedUserId, nextFollowing)
                        onResult(true, if (nextFollowing) "关注成功" else "取消关注成功")
                    }
                    is NetworkResult.Error -> {
                        Log.e(
                            "CommunitySpringGalaViewModel",
                            if (isFollowing) "取消关注失败" else "关注失败",
                            request.exception
                        )
                        onResult(
                            false,
                            request.exception.message ?: if (isFollowing) "取消关注失败，请稍后重试" else "关注失败，请稍后重试"
                        )
                    }
                }
            } finally {
                // The finally block also clears the busy mark if the coroutine is cancelled or an
                // exception escapes.
                busyFollowUserIds = busyFollowUserIds - normalizedUserId
            }
        }
    }
}
