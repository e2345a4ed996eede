/*
 * Keeps two paged user lists for the current account, its fans and the users it follows, as
 * read-only StateFlows, and updates both after follow or unfollow requests. Each list has its own
 * page counter, has-more flag and refreshing and loading-more flags. Refresh resets to page 1 and
 * replaces the list, while load-more advances the page and appends, and the flags keep these two
 * from overlapping for the same list. handleFollowAction picks follow or unfollow from the row's
 * buttonState, and a successful request is applied to both lists locally instead of reloading
 * them. busyUserIds holds users with a request in flight, so repeated taps on the same user are
 * ignored until that request ends.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyFansAndFollowsViewModel : ViewModel() {
    private val repository = SocialRemoteRepository()

    /**
     * Sent as the request limit and also used to guess whether more pages exist: a page with 10 or
     * more items sets has-more to true, while a page of 7 sets it to false.
     */
    private val perPage = 10

    /**
     * Trimmed IDs of users whose follow or unfollow request is still running; an ID is added
     * before the coroutine launches and removed in its finally block.
     */
    private val _busyUserIds = MutableStateFlow<Set<String>>(emptySet())
    val busyUserIds: StateFlow<Set<String>> = _busyUserIds.asStateFlow()

    private val _fansList = MutableStateFlow<List<FanFollowUser>>(emptyList())
    val fansList: StateFlow<List<FanFollowUser>> = _fansList.asStateFlow()

    /**
     * Last page requested for fans: set to 1 by every refresh, raised before each load-more and
     * lowered again when that load fails.
     */
    private var fansPage = 1
    /**
     * Starts true so that load-more is not blocked before the first refresh has set the real
     * value.
     */
    private val _fansHasMore = MutableStateFlow(true)
    val fansHasMore: StateFlow<Boolean> = _fansHasMore.asStateFlow()

    private val _isFansRefreshing = MutableStateFlow(false)
    val isFansRefreshing: StateFlow<Boolean> = _isFansRefreshing.asStateFlow()

    private val _isFansLoadingMore = MutableStateFlow(false)
    val isFansLoadingMore: StateFlow<Boolean> = _isFansLoadingMore.asStateFlow()

    private val _followsList = MutableStateFlow<List<FanFollowUser>>(emptyList())
    val followsList: StateFlow<List<FanFollowUser>> = _followsList.asStateFlow()

    private var followsPage = 1
    private val _followsHasMore = MutableStateFlow(true)
    val followsHasMore: StateFlow<Boolean> = _followsHasMore.asStateFlow()

    private val _isFollowsRefreshing = MutableStateFlow(false)
    val isFollowsRefreshing: StateFlow<Boolean> = _isFollowsRefreshing.asStateFlow()

    private val _isFollowsLoadingMore = MutableStateFlow(false)
    val isFollowsLoadingMore: StateFlow<Boolean> = _isFollowsLoadingMore.asStateFlow()

    /**
     * Both loads start as soon as the ViewModel is created and run at the same time, since each
     * guard checks only its own list's flags.
     */
    init {
        refreshFans()
        refreshFollows()
    }

    /**
     * Only the state "回关" leads to a follow request; every other state, including "互相关注" and
     * "已关注", sends an unfollow. onResult receives a success flag and a message to show.
     */
    fun handleFollowAction(
        user: FanFollowUser,
        isFansTab: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        val userId = user.userId.trim()
        if (userId.isBlank()) {
            onResult(false, "用户信息缺失")
            return
        }
        // A repeated tap while a request for the same user is running is dropped without calling
        // onResult.
        if (_busyUserIds.value.contains(userId)) {
            return
        }

        when {
            user.buttonState == "回关" -> followUser(user, onResult)
            else -> unfollowUser(userId, onResult)
        }
    }

    /**
     * Assigns a new set instead of changing the old one so the StateFlow sees a different value
     * and emits; adding an ID already present gives an equal set, and no emission follows.
     */
    private fun setBusy(userId: String, busy: Boolean) {
        val current = _busyUserIds.value
        _busyUserIds.value = if (busy) {
            current + userId
        } else {
            current - userId
        }
    }

    private fun followUser(user: FanFollowUser, onToast: (Boolean, String) -> Unit) {
        val userId = user.userId.trim()
        if (userId.isBlank()) {
            onToast(false, "用户信息缺失")
            return
        }
        // Marked busy before launching, so a second tap that arrives before the coroutine starts
        // is already rejected by handleFollowAction.
        setBusy(userId, true)
        viewModelScope.launch {
            try {
                when (val result = repository.followUser(userId)) {
                    is NetworkResult.Success -> {
                        applyFollowStateAfterFollow(user)
                        onToast(true, "关注成功")
                    }
                    is NetworkResult.Error -> {
                        onToast(false, result.exception.message ?: "关注失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions thrown by the repository call itself, which are not reported
                // as a NetworkResult.Error.
                onToast(false, e.message ?: "关注失败，请稍后重试")
            } finally {
                // Runs on success, error and exception alike, so the user never stays marked busy.
                setBusy(userId, false)
            }
        }
    }

    private fun unfollowUser(userId: String, onToast: (Boolean, String) -> Unit) {
        val trimmedId = userId.trim()
        if (trimmedId.isBlank()) {
            onToast(false, "用户信息缺失")
            return
        }
        setBusy(trimmedId, true)
        viewModelScope.launch {
            try {
                when (val result = repository.unfollowUser(trimmedId)) {
                    is NetworkResult.Success -> {
                        applyFollowStateAfterUnfollow(trimmedId)
                        onToast(true, "取消关注成功")
                    }
                    is NetworkResult.Error -> {
                        onToast(false, result.exception.message ?: "取消关注失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                onToast(false, e.message ?: "取消关注失败，请稍后重试")
            } finally {
                setBusy(trimmedId, false)
            }
        }
    }

    /**
     * Example: following B from the fans tab while the follows list is [C, D] marks B's fans row
     * "互相关注" and turns the follows list into [B, C, D], with B copied from the tapped row.
     */
    private fun applyFollowStateAfterFollow(user: FanFollowUser) {
        val userId = user.userId

        _fansList.value = _fansList.value.map {
            if (it.userId == userId) {
                it.copy(buttonState = "互相关注")
            } else {
                it
            }
        }

        val existingInFollows = _followsList.value.firstOrNull { it.userId == userId }
        val updatedFollowUser = existingInFollows?.copy(buttonState = "互相关注")
            ?: user.copy(buttonState = "互相关注")

        _followsList.value = if (existingInFollows != null) {
            _followsList.value.map {
                if (it.userId == userId) updatedFollowUser else it
            }
        } else {
            listOf(updatedFollowUser) + _followsList.value
        }
    }

    /**
     * Example: unfollowing B removes B from follows entirely and, if B is also a fan, resets that
     * fans row to "回关" so it can be followed back.
     */
    private fun applyFollowStateAfterUnfollow(userId: String) {
        _followsList.value = _followsList.value.filterNot { it.userId == userId }

        _fansList.value = _fansList.value.map {
            if (it.userId == userId) {
                it.copy(buttonState = "回关")
            } else {
                it
            }
        }
    }

    fun refreshFans() {
        // Also blocked while load-more runs, so a refresh cannot reset the page number or replace
        // the list in the middle of an append.
        if (_isFansRefreshing.value || _isFansLoadingMore.value) return
        viewModelScope.launch {
            _isFansRefreshing.value = true
            fansPage = 1
            try {
                val result = repository.getFollowers(page = fansPage, limit = perPage)
                // Any result other than Success leaves the current list and has-more flag as they
                // were.
                if (result is NetworkResult.Success) {
                    val data = result.data
                    if (data != null) {
                        // Only an empty nickname is replaced, not a blank one; a null age becomes
                        // 0, a null or blank region becomes "未知", and an is_following that is
                        // false or null gives "回关".
                        val newItems = data.list.map { follower ->
                            FanFollowUser(
                                userId = follower.user_id,
                                name = follower.nickname.ifEmpty { "匿名用户" },
                                avatarUrl = follower.avatar,
                                age = follower.age ?: 0,
                                gender = follower.gender ?: "",
                                location = follower.region.orEmpty().ifBlank { "未知" },
                                buttonState = if (follower.is_following == true) "互相关注" else "回关"
                            )
                        }
                        _fansList.value = newItems
                        _fansHasMore.value = newItems.size >= perPage
                    } else {
                        // A Success with no data clears the list and stops further load-more until
                        // the next refresh.
                        _fansList.value = emptyList()
                        _fansHasMore.value = false
                    }
                }
            } catch (e: Exception) {
                // The error is only logged; the list keeps its previous contents.
                Log.e("MyFansAndFollowsViewModel", "Failed to refresh fans", e)
            } finally {
                _isFansRefreshing.value = false
            }
        }
    }

    fun loadMoreFans() {
        // Skipped while another load-more or a refresh runs, or once the last page came back
        // short.
        if (_isFansLoadingMore.value || !_fansHasMore.value || _isFansRefreshing.value) return
        viewModelScope.launch {
            _isFansLoadingMore.value = true
            try {
                // The page is raised before the call and lowered again on an Error or an
                // exception, so after a failure the next attempt asks for the same page.
                fansPage++
                val result = repository.getFollowers(page = fansPage, limit = perPage)
                if (result is NetworkResult.Success) {
                    val data = result.data
                    if (data != null) {
                        val newItems = data.list.map { follower ->
                            FanFollowUser(
                                userId = follower.user_id,
                                name = follower.nickname.ifEmpty { "匿名用户" },
                                avatarUrl = follower.avatar,
                                age = follower.age ?: 0,
                                gender = follower.gender ?: "",
                                location = follower.region.orEmpty().ifBlank { "未知" },
                                buttonState = if (follower.is_following == true) "互相关注" else "回关"
                            )
                        }
                        // New items go after the ones already shown, in the order the server
                        // returned them.
                        _fansList.value = _fansList.value + newItems
                        _fansHasMore.value = newItems.size >= perPage
                    } else {
                        // The page stays advanced here, but has-more turns false, so nothing more
                        // loads until a refresh resets the page.
                        _fansHasMore.value = false
                    }
                } else {
                    // Roll back the page so the same page is requested again next time
                    fansPage--
                }
            } catch (e: Exception) {
                // Mirrors the rollback for an Error result, so a thrown exception also leaves the
                // page ready to be retried.
                fansPage--
                Log.e("MyFansAndFollowsViewModel", "Failed to load more fans", e)
            } finally {
                _isFansLoadingMore.value = false
            }
        }
    }

    /**
     * Same flow as refreshFans, but against the following endpoint and with the follows list's own
     * flags and page counter.
     */
    fun refreshFollows() {
        if (_isFollowsRefreshing.value || _isFollowsLoadingMore.value) return
        viewModelScope.launch {
            _isFollowsRefreshing.value = true
            followsPage = 1
            try {
                val result = repository.getFollowing(page = followsPage, limit = perPage)
                if (result is NetworkResult.Success) {
                    val data = result.data
                    if (data != null) {
                        // Users this account follows show "互相关注" when is_followed is true and
                        // "已关注" otherwise, including when it is null; the other fields get the
                        // same defaults as the fans list.
                        val newItems = data.list.map { following ->
                            FanFollowUser(
                                userId = following.user_id,
                                name = following.nickname.ifEmpty { "匿名用户" },
                                avatarUrl = following.avatar,
                                age = following.age ?: 0,
                                gender = following.gender ?: "",
                                location = following.region.orEmpty().ifBlank { "未知" },
                                buttonState = if (following.is_followed == true) "互相关注" else "已关注"
                            )
                        }
                        _followsList.value = newItems
                        _followsHasMore.value = newItems.size >= perPage
                    } else {
                        // A Success with no data clears the follows list and ends paging.
                        _followsList.value = emptyList()
                        _followsHasMore.value = false
                    }
                }
            } catch (e: Exception) {
                Log.e("MyFansAndFollowsViewModel", "Failed to refresh follows", e)
            } finally {
                _isFollowsRefreshing.value = false
            }
        }
    }

    fun loadMoreFollows() {
        // Uses the same guards as loadMoreFans, applied to the follows flags.
        if (_isFollowsLoadingMore.value || !_followsHasMore.value || _isFollowsRefreshing.value) return
        viewModelScope.launch {
            _isFollowsLoadingMore.value = true
            try {
                // Raised before the request and lowered on failure below, so followsPage only
                // stays advanced when the server answered with Success.
                followsPage++
                val result = repository.getFollowing(page = followsPage, limit = perPage)
                if (result is NetworkResult.Success) {
                    val data = result.data
                    if (data != null) {
                        val newItems = data.list.map { following ->
                            FanFollowUser(
                                userId = following.user_id,
                                name = following.nickname.ifEmpty { "匿名用户" },
                                avatarUrl = following.avatar,
                                age = following.age ?: 0,
                                gender = following.gender ?: "",
                                location = following.region.orEmpty().ifBlank { "未知" },
                                buttonState = if (following.is_followed == true) "互相关注" else "已关注"
                            )
                        }
                        // Appends this page after the rows already loaded; a page shorter than
                        // perPage ends paging.
                        _followsList.value = _followsList.value + newItems
                        _followsHasMore.value = newItems.size >= perPage
                    } else {
                        _followsHasMore.value = false
                    }
                } else {
                    // Roll back the page so the same page is requested again next time
                    followsPage--
                }
            } catch (e: Exception) {
                // A thrown exception rolls the page back just as an Error result does.
                followsPage--
                Log.e("MyFansAndFollowsViewModel", "Failed to load more follows", e)
            } finally {
                // Cleared on every path, so the next load-more or refresh is never blocked by a
                // failed request.
                _isFollowsLoadingMore.value = false
            }
        }
    }
}
