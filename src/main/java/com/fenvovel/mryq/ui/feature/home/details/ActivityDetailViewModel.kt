/*
 * Backs an activity detail screen as Compose-observable state: the activity itself, a short
 * comment preview, a paged list of recommended activities and the participant list. Each public
 * method starts a coroutine in viewModelScope that calls one of three remote repositories and
 * branches on NetworkResult. Screen state is written to the properties with private setters, while
 * one-off outcomes go back through onResult callbacks. Paging state (currentPage,
 * recommendRequest, isLoadingMore, hasMore) is shared between fetchRecommendedActivities and
 * loadMore. In-flight flags or id sets stop duplicate requests for deletes, unpublishes,
 * participant loads and comment likes.
 */
package com.fenvovel.mryq.ui.feature.home.details

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.model.RegisteredUser
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.businessCode
import com.fenvovel.mryq.network.errorMessage
import kotlinx.coroutines.launch

class ActivityDetailViewModel : ViewModel() {
    /**
     * The ViewModel creates its repositories itself, so each instance has its own three
     * repositories.
     */
    private val repository = ActivityRemoteRepository()
    private val contentRepository = ContentRemoteRepository()
    private val socialRepository = SocialRemoteRepository()

    var activity by mutableStateOf<ActivityItem?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var chatComments by mutableStateOf<List<CommentItem>>(emptyList())
        private set
    /**
     * Ids of comments whose like request is still in flight, so toggleChatCommentLike ignores
     * them; the set is replaced on each change rather than mutated, so Compose sees a new value.
     */
    var busyChatCommentLikeIds by mutableStateOf<Set<String>>(emptySet())
        private set
    
    var recommendedActivities by mutableStateOf<List<ActivityItem>>(emptyList())
        private set

    var isLoadingMore by mutableStateOf(false)
        private set

    /**
     * Starts true so the first loadMore call is allowed to fetch before any total is known.
     */
    var hasMore by mutableStateOf(true)
        private set

    /**
     * Next page to request; it only advances after a successful page, so a failed load retries the
     * same page.
     */
    private var currentPage = 1
    private val pageSize = 10
    /**
     * Generation counter for recommendation loads: each refresh increments it, and any response
     * from an older generation is dropped.
     */
    private var recommendRequest = 0

    var isDeletingActivity by mutableStateOf(false)
        private set

    var isUnpublishingActivity by mutableStateOf(false)
        private set

    var activityParticipants by mutableStateOf<List<RegisteredUser>>(emptyList())
        private set

    var participantsTotal by mutableStateOf(0)
        private set

    var isLoadingParticipants by mutableStateOf(false)
        private set

    var participantsError by mutableStateOf<String?>(null)
        private set

    /**
     * Clears the previous error at the start; on failure the last loaded activity is kept and only
     * error is set.
     */
    fun fetchActivityDetail(id: String) {
        viewModelScope.launch {
            isLoading = true
            error = null
            when (val result = repository.getActivityDetail(id)) {
                is NetworkResult.Success -> activity = result.data
                is NetworkResult.Error -> error = errorMessage(result)
            }
            isLoading = false
        }
    }

    fun registerActivity(
        activityId: String,
        body: Map<String, String?>? = null,
        onResult: (Boolean, String, String?) -> Unit
    ) {
        viewModelScope.launch {
            // Null values are dropped before sending, e.g. {"name" to "A", "phone" to null}
            // becomes {"name" to "A"}; a null body stays null.
            when (val result = repository.registerActivity(activityId, body?.mapNotNull { (k, v) -> v?.let { k to it } }?.toMap())) {
                is NetworkResult.Success -> finishRegistered(activityId, onResult, "报名成功")
                is NetworkResult.Error -> {
                    val message = errorMessage(result)
                    // An "already registered" error is treated as a successful registration
                    if (message.contains("已报名") || message.contains("已经报名")) {
                        finishRegistered(activityId, onResult, message)
                    } else {
                        // A blank server message falls back to the default failure text.
                        onResult(false, message.ifBlank { "报名失败" }, null)
                    }
                }
            }
        }
    }

    /**
     * Refetches the detail so registration state and group id come from the server; if that fails,
     * only the local copy is marked registered, and nothing changes when no activity was loaded.
     * The callback gets the trimmed group_id, or null when it is blank.
     */
    private suspend fun finishRegistered(
        activityId: String,
        onResult: (Boolean, String, String?) -> Unit,
        message: String
    ) {
        when (val result = repository.getActivityDetail(activityId)) {
            is NetworkResult.Success -> activity = result.data
            is NetworkResult.Error -> activity = activity?.copy(is_registered = true)
        }
        val gid = activity?.group_id?.trim()?.takeIf { it.isNotBlank() }
        onResult(true, message, gid)
    }

    /**
     * Only reports through the callback; the activity state is not updated here, so the caller
     * must show the new like state.
     */
    fun likeContent(action: String, contentId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val result = repository.likeContent(action, "activity", contentId)) {
                is NetworkResult.Success -> onResult(true, if (action == "like") "点赞成功" else "取消点赞成功")
                is NetworkResult.Error -> onResult(false, errorMessage(result))
            }
        }
    }

    fun collectContent(action: String, contentId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val result = repository.collectContent(action, "activity", contentId)) {
                is NetworkResult.Success -> {
                    // Adjusts the local count without refetching, e.g. uncollecting at count 0
                    // gives -1, which is coerced to 0; a null activity stays null.
                    val cur = activity?.collect_count ?: 0
                    activity = activity?.copy(
                        is_favorited = action == "collect",
                        collect_count = (cur + if (action == "collect") 1 else -1).coerceAtLeast(0)
                    )
                    onResult(true, if (action == "collect") "收藏成功" else "取消收藏成功")
                }
                is NetworkResult.Error -> onResult(false, errorMessage(result))
            }
        }
    }

    fun postActivityComment(
        activityId: String,
        content: String,
        onResult: (Boolean, String?) -> Unit
    ) {
        // Whitespace-only input is rejected without a network call, and the trimmed text is what
        // gets posted.
        val trimmed = content.trim()
        if (activityId.isBlank() || trimmed.isBlank()) {
            onResult(false, "请输入内容")
            return
        }
        viewModelScope.launch {
            when (val result = contentRepository.postContentComment(activityId, "activity", trimmed)) {
                is NetworkResult.Success -> onResult(true, null)
                is NetworkResult.Error -> onResult(false, errorMessage(result))
            }
        }
    }

    fun followUser(userId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val result = socialRepository.followUser(userId)) {
                is NetworkResult.Success -> onResult(true, "关注成功")
                is NetworkResult.Error -> onResult(false, errorMessage(result))
            }
        }
    }

    fun unfollowUser(userId: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val result = socialRepository.unfollowUser(userId)) {
                is NetworkResult.Success -> onResult(true, "取消关注成功")
                is NetworkResult.Error -> onResult(false, errorMessage(result))
            }
        }
    }

    fun toggleChatCommentLike(
        commentId: String,
        isLikedNow: Boolean,
        likeCountNow: Int,
        onResult: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        // Blank ids and comments with a request already in flight return silently, without calling
        // onResult.
        if (commentId.isBlank() || commentId in busyChatCommentLikeIds) {
            return
        }
        val nextLiked = !isLikedNow
        // Example: liked with 1 like becomes unliked with 0; unliked with 3 becomes liked with 4;
        // unliking at 0 stays at 0.
        val nextCount = (likeCountNow + if (nextLiked) 1 else -1).coerceAtLeast(0)
        // Snapshot of the whole list before the optimistic change; the error branch restores
        // only this comment's like state from it.
        val previous = chatComments

        // Optimistic update, reverted if the request fails
        chatComments = chatComments.map {
            if (it.comment_id == commentId) {
                it.copy(is_liked = nextLiked, like_count = nextCount)
            } else {
                it
            }
        }
        busyChatCommentLikeIds = busyChatCommentLikeIds + commentId

        viewModelScope.launch {
            val action = if (nextLiked) "like" else "unlike"
            when (val result = contentRepository.likeComment(commentId, action)) {
                is NetworkResult.Success -> onResult(true, null)
                is NetworkResult.Error -> {
                    // Only this comment is rolled back, using its values from the snapshot, so a
                    // list replaced meanwhile by fetchChatComments keeps its other entries; if the
                    // snapshot lacked the comment, nothing is reverted.
                    val original = previous.firstOrNull { it.comment_id == commentId }
                    chatComments = chatComments.map {
                        if (it.comment_id == commentId && original != null) {
                            it.copy(is_liked = original.is_liked, like_count = original.like_count)
                        } else {
                            it
                        }
                    }
                    onResult(false, errorMessage(result))
                }
            }
            // Runs after both outcomes, which frees the comment for another toggle.
            busyChatCommentLikeIds = busyChatCommentLikeIds - commentId
        }
    }

    fun fetchChatComments(activityId: String) {
        if (activityId.isBlank()) return
        viewModelScope.launch {
            // Fetches only the first 5 comments as a preview and replaces the list; on error the
            // current list stays and the failure is only logged.
            when (val result = contentRepository.getContentComments(
                contentId = activityId,
                contentType = "activity",
                page = 1,
                limit = 5
            )) {
                is NetworkResult.Success -> {
                    chatComments = result.data.list ?: emptyList()
                }
                is NetworkResult.Error -> {
                    Log.e("ActivityDetailViewModel", "获取评论失败", result.exception)
                }
            }
        }
    }

    fun fetchRecommendedActivities(isRefresh: Boolean = false) {
        // A refresh resets paging before the in-flight check below, so it goes ahead even while a
        // load is running and makes that load's response stale.
        if (isRefresh) {
            recommendRequest++
            currentPage = 1
            recommendedActivities = emptyList()
        }

        // A non-refresh call made while a page is loading is ignored.
        if (isLoadingMore && !isRefresh) return

        val request = recommendRequest
        viewModelScope.launch {
            isLoadingMore = true
            when (val result = repository.getActivities(
                sort = "hot",
                limit = pageSize,
                page = currentPage,
            )) {
                is NetworkResult.Success -> {
                    // A stale response leaves all state untouched, including isLoadingMore, which
                    // belongs to the newer request.
                    if (request != recommendRequest) return@launch
                    val data = result.data
                    if (isRefresh) {
                        recommendedActivities = data.list
                    } else {
                        recommendedActivities = recommendedActivities + data.list
                    }
                    // Example: total 23 with pages of 10 gives sizes 10, 20 and 23, so hasMore
                    // turns false after the third page.
                    hasMore = recommendedActivities.size < data.total
                    currentPage++
                }
                is NetworkResult.Error -> {
                    Log.e("ActivityDetailViewModel", "获取推荐活动失败", result.exception)
                }
            }
            // Only the current generation clears the loading flag, so a stale finish cannot end a
            // newer load's spinner.
            if (request == recommendRequest) isLoadingMore = false
        }
    }

    fun loadMore() {
        // Skips the fetch while a page is loading or once the server total has been reached.
        if (!isLoadingMore && hasMore) {
            fetchRecommendedActivities(isRefresh = false)
        }
    }

    /**
     * Loads a single page of up to limit participants; concurrent calls are ignored while one is
     * loading.
     */
    fun fetchActivityParticipants(activityId: String, limit: Int = 100) {
        if (activityId.isBlank() || isLoadingParticipants) return
        viewModelScope.launch {
            isLoadingParticipants = true
            participantsError = null
            when (val result = repository.getActivityParticipants(activityId, page = 1, limit = limit)) {
                is NetworkResult.Success -> {
                    val data = result.data
                    // Entries that convert to a blank user_id are dropped, so participantsTotal
                    // (taken from the server) can exceed the list size.
                    activityParticipants = (data.list ?: emptyList())
                        .map { it.toRegisteredUser() }
                        .filter { it.user_id.isNotBlank() }
                    participantsTotal = data.total
                }
                is NetworkResult.Error -> {
                    // On failure the list and total are cleared so stale participants are not
                    // shown next to the error.
                    activityParticipants = emptyList()
                    participantsTotal = 0
                    // Code 403 always maps to the fixed creator-only text, whatever the server
                    // message; other codes use the server message or a default.
                    participantsError = when (businessCode(result)) {
                        403 -> "仅活动创建者可查看报名人员"
                        else -> errorMessage(result).ifBlank { "获取报名人员失败" }
                    }
                }
            }
            isLoadingParticipants = false
        }
    }

    /**
     * Resets the data and error but not isLoadingParticipants, so a load still running will refill
     * the list when it finishes.
     */
    fun clearActivityParticipants() {
        activityParticipants = emptyList()
        participantsTotal = 0
        participantsError = null
    }

    fun deleteActivity(
        activityId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // A second delete while one is running, or a blank id, returns without calling onResult.
        if (isDeletingActivity || activityId.isBlank()) return
        viewModelScope.launch {
            isDeletingActivity = true
            when (val result = repository.deleteActivity(activityId)) {
                is NetworkResult.Success -> onResult(true, "活动已删除")
                is NetworkResult.Error -> {
                    val message = errorMessage(result)
                    val code = businessCode(result)
                    onResult(
                        false,
                        when (code) {
                            // For code 400 a blank message falls back to text saying registrations
                            // exist and the activity must be cancelled first.
                            400 -> message.ifBlank { "存在报名记录，请先取消活动" }
                            else -> message.ifBlank { "删除失败" }
                        }
                    )
                }
            }
            isDeletingActivity = false
        }
    }


    fun unpublishActivity(
        activityId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // Guarded like deleteActivity: duplicate or blank-id calls return silently.
        if (isUnpublishingActivity || activityId.isBlank()) return
        viewModelScope.launch {
            isUnpublishingActivity = true
            when (val result = repository.unpublishActivity(activityId)) {
                is NetworkResult.Success -> {
                    // The refetch starts its own coroutine, so onResult runs before the refreshed
                    // detail arrives.
                    fetchActivityDetail(activityId)
                    onResult(true, "活动已下架")
                }
                is NetworkResult.Error -> {
                    val code = businessCode(result)
                    onResult(
                        false,
                        when (code) {
                            403 -> errorMessage(result).ifBlank { "仅活动创建者可下架活动" }
                            else -> errorMessage(result).ifBlank { "下架失败" }
                        }
                    )
                }
            }
            isUnpublishingActivity = false
        }
    }

}
