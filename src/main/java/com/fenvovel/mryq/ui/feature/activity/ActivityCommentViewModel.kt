/*
 * Holds the Compose-observable state for a comment or review screen: activity metadata with like,
 * collect and registration flags, a paged comment list, and a rating summary. loadComments picks a
 * source by contentType: activity reviews, course reviews, or generic content comments. Each page
 * is mapped to ActivityCommentUiItem and either replaces the list (page 1) or is appended to it.
 * For activity and course reviews, the page-1 server summary drives reviewSummary through
 * applyReviewApiSummary, while generic comments rebuild it locally with recomputeSummary.
 * refreshComments and loadMoreComments call loadComments with page 1 or currentPage + 1, and
 * isLoading drops calls that overlap a running load.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.ActivityReviewListData
import com.fenvovel.mryq.model.ActivityReviewSummary
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import kotlinx.coroutines.launch
import com.fenvovel.mryq.model.ActivityReviewItem
import com.fenvovel.mryq.model.CommentItem

class ActivityCommentViewModel : ViewModel() {
    private val contentRepository = ContentRemoteRepository()
    private val activityRepository = ActivityRemoteRepository()

    /**
     * All pages loaded so far, in server order; page 1 replaces the list and later pages are
     * appended to it.
     */
    var comments by mutableStateOf<List<ActivityCommentUiItem>>(emptyList())
        private set
    var reviewSummary by mutableStateOf(ReviewSummary())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var currentPage by mutableStateOf(1)
        private set
    var hasMore by mutableStateOf(true)
        private set

    // 记录最近一次评论接口返回的总条数，重新计算评分汇总时优先使用，避免总数被已加载的条数覆盖
    private var lastKnownTotalCount: Int? = null
    /**
     * The review summary from the latest page-1 review response, used by applyReviewApiSummary
     * when a response carries no summary of its own.
     */
    private var lastKnownReviewApiSummary: ActivityReviewSummary? = null

    var activityMeta by mutableStateOf<ActivityItem?>(null)
        private set
    var isLiked by mutableStateOf(false)
        private set
    var isCollected by mutableStateOf(false)
        private set
    var isRegistered by mutableStateOf(false)
        private set

    fun loadMeta(contentId: String, contentType: String) {
        // Metadata is fetched only for activities. A blank id, any other type, or a failed request
        // leaves activityMeta and the three flags as they were.
        if (contentId.isBlank() || contentType != "activity") return
        viewModelScope.launch {
            when (val result = activityRepository.getActivityDetail(id = contentId)) {
                is NetworkResult.Success -> {
                    activityMeta = result.data
                    // Comparing with true makes null data or a null flag read as false.
                    isLiked = result.data?.is_liked == true
                    isCollected = result.data?.is_favorited == true
                    isRegistered = result.data?.is_registered == true
                }
                is NetworkResult.Error -> {}
            }
        }
    }

    fun toggleLike(contentId: String, contentType: String, onResult: (Boolean, String?) -> Unit) {
        val normalizedType = if (contentType == "course") "course" else contentType
        // The action is chosen from the current state, and the state is set to match that action
        // only after the server succeeds.
        val action = if (isLiked) "unlike" else "like"
        viewModelScope.launch {
            when (val result = activityRepository.likeContent(action, normalizedType, contentId)) {
                is NetworkResult.Success -> {
                    isLiked = action == "like"
                    onResult(true, null)
                }
                is NetworkResult.Error -> onResult(false, errorMessage(result))
            }
        }
    }

    fun toggleCollect(contentId: String, contentType: String, onResult: (Boolean, String?) -> Unit) {
        val normalizedType = if (contentType == "course") "course" else contentType
        // Works the same way as toggleLike: the action is chosen from the current isCollected, and
        // the flag changes only on success. On failure the callback receives the error message.
        val action = if (isCollected) "uncollect" else "collect"
        viewModelScope.launch {
            when (val result = activityRepository.collectContent(action, normalizedType, contentId)) {
                is NetworkResult.Success -> {
                    isCollected = action == "collect"
                    onResult(true, null)
                }
                is NetworkResult.Error -> onResult(false, errorMessage(result))
            }
        }
    }

    fun loadComments(contentId: String, contentType: String = "activity", page: Int = 1, limit: Int = 10) {
        // Returns at once while a load is running, so a second call is dropped rather than queued.
        if (isLoading) return
        viewModelScope.launch {
            isLoading = true
            error = null
            // Page 1 resets all paging and summary state before the request, so a refresh that
            // fails leaves an empty list with error set.
            if (page == 1) {
                comments = emptyList()
                reviewSummary = ReviewSummary()
                lastKnownTotalCount = null
                lastKnownReviewApiSummary = null
                currentPage = 1
                hasMore = true
            }
            when (contentType) {
                "activity" -> {
                    val reviewResult = activityRepository.getActivityReviews(
                        activityId = contentId,
                        page = page,
                        limit = limit
                    )
                    when (reviewResult) {
                        is NetworkResult.Success -> {
                            // Null data or a null list becomes an empty page, which also sets
                            // hasMore to false below.
                            val list = reviewResult.data?.list.orEmpty().map { it.toUiItem() }
                            comments = if (page == 1) list else comments + list
                            // Paging ends on the first short page: with limit 10, a page of 7 sets
                            // hasMore false, while exactly 10 keeps it true even when no more
                            // items exist.
                            hasMore = list.size == limit
                            currentPage = page
                            if (page == 1) {
                                lastKnownReviewApiSummary = reviewResult.data?.summary
                                applyReviewApiSummary(reviewResult.data)
                            } else {
                                // Later pages keep the page-1 server summary. It is rebuilt from
                                // loaded items only when the total is still 0, and
                                // recomputeSummary then reuses the lastKnownTotalCount that
                                // applyReviewApiSummary stored.
                                if (reviewSummary.totalCount == 0) {
                                    recomputeSummary()
                                }
                            }
                        }
                        is NetworkResult.Error -> {
                            error = reviewResult.exception.message ?: "获取评论失败"
                        }
                    }
                }
                "course" -> {
                    // Mirrors the activity branch against the course review endpoint, with the
                    // same paging and summary rules.
                    val reviewResult = activityRepository.getCourseReviews(
                        courseId = contentId,
                        page = page,
                        limit = limit
                    )
                    when (reviewResult) {
                        is NetworkResult.Success -> {
                            val list = reviewResult.data?.list.orEmpty().map { it.toUiItem() }
                            comments = if (page == 1) list else comments + list
                            hasMore = list.size == limit
                            currentPage = page
                            if (page == 1) {
                                lastKnownReviewApiSummary = reviewResult.data?.summary
                                applyReviewApiSummary(reviewResult.data)
                            } else {
                                if (reviewSummary.totalCount == 0) {
                                    recomputeSummary()
                                }
                            }
                        }
                        is NetworkResult.Error -> {
                            error = reviewResult.exception.message ?: "获取评论失败"
                        }
                    }
                }
                else -> {
                    // Generic comments map to items with null scores and no tags, so
                    // recomputeSummary here yields null averages and an empty tag list. Only the
                    // count is meaningful, and it comes from page 1's total when the server sends
                    // one.
                    val result = contentRepository.getContentComments(contentId, contentType, page, limit)
                    when (result) {
                        is NetworkResult.Success -> {
                            if (page == 1) {
                                lastKnownTotalCount = result.data?.total
                            }
                            val list = result.data?.list.orEmpty().map { it.toUiItem() }
                            comments = if (page == 1) list else comments + list
                            hasMore = list.size == limit
                            currentPage = page
                            recomputeSummary()
                        }
                        is NetworkResult.Error -> {
                            error = result.exception.message ?: "获取评论失败"
                        }
                    }
                }
            }
            // Cleared after success and after error alike, so the next loadComments or
            // loadMoreComments call is accepted.
            isLoading = false
        }
    }

    fun refreshComments(contentId: String, contentType: String = "activity") {
        loadComments(contentId, contentType)
    }

    fun loadMoreComments(contentId: String, contentType: String = "activity") {
        if (hasMore && !isLoading) {
            // Requests the page after the last one that succeeded. A failed page leaves
            // currentPage unchanged, so retrying asks for the same page.
            loadComments(contentId, contentType, currentPage + 1)
        }
    }

    /**
     * Each dimension averages only the items that have that score. The overall value is the mean
     * of each item's own mean over its present scores, and items with no scores are skipped.
     * Example: A has mood 4 and fun 2 (mean 3), B has only value 5 (mean 5), so overall is 4, mood
     * 4, fun 2, value 5.
     */
    private fun recomputeSummary() {
        val moodScores = comments.mapNotNull { it.moodScore }
        val funScores = comments.mapNotNull { it.funScore }
        val valueScores = comments.mapNotNull { it.valueScore }
        val avgMood = moodScores.takeIf { it.isNotEmpty() }?.average()?.toFloat()
        val avgFun = funScores.takeIf { it.isNotEmpty() }?.average()?.toFloat()
        val avgValue = valueScores.takeIf { it.isNotEmpty() }?.average()?.toFloat()
        val avgOverall = comments.mapNotNull { item ->
            val parts = listOfNotNull(item.moodScore, item.funScore, item.valueScore)
            parts.takeIf { it.isNotEmpty() }?.average()?.toFloat()
        }.takeIf { it.isNotEmpty() }?.average()?.toFloat()

        // Blank tags are skipped. The result is ordered by count descending, then alphabetically
        // by tag, and holds every tag with no cut-off.
        val tagCounts = linkedMapOf<String, Int>()
        comments.asSequence()
            .flatMap { it.tags.asSequence() }
            .filter { it.isNotBlank() }
            .forEach { tag ->
                tagCounts[tag] = (tagCounts[tag] ?: 0) + 1
            }
        val topTags = tagCounts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { TagCount(it.key, it.value) }
        // Prefers the server's total over the number of loaded items, because the loaded items are
        // only the pages fetched so far.
        val total = lastKnownTotalCount ?: comments.size

        reviewSummary = ReviewSummary(
            totalCount = total,
            avgTotal = avgOverall,
            avgMood = avgMood,
            avgFun = avgFun,
            avgValue = avgValue,
            tags = topTags
        )
    }

    /**
     * Builds the summary from server data. The total falls back from the summary's total to the
     * list's total to the number of loaded items, and is stored in lastKnownTotalCount so a later
     * recomputeSummary keeps it.
     */
    private fun applyReviewApiSummary(data: ActivityReviewListData?) {
        val apiSummary = data?.summary ?: lastKnownReviewApiSummary
        val total = apiSummary?.total ?: data?.total ?: comments.size
        lastKnownTotalCount = total

        val tagMap = apiSummary?.tag_frequency
        // The server's tag_frequency is used when present and non-empty. Otherwise tags are
        // counted from the loaded comments with the same ordering as recomputeSummary.
        val topTags = if (tagMap != null && tagMap.isNotEmpty()) {
            tagMap.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .map { TagCount(it.key, it.value) }
        } else {
            val tagCounts = linkedMapOf<String, Int>()
            comments.asSequence()
                .flatMap { it.tags.asSequence() }
                .filter { it.isNotBlank() }
                .forEach { tag -> tagCounts[tag] = (tagCounts[tag] ?: 0) + 1 }
            tagCounts.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .map { TagCount(it.key, it.value) }
        }

        // Averages come only from the server. A missing value stays null and is not computed from
        // the loaded items.
        val avgOverall = apiSummary?.avg_overall?.toFloat()
        val avgMood = apiSummary?.avg_mood?.toFloat()
        val avgFun = apiSummary?.avg_fun?.toFloat()
        val avgValue = apiSummary?.avg_value?.toFloat()

        reviewSummary = ReviewSummary(
            totalCount = total,
            avgTotal = avgOverall,
            avgMood = avgMood,
            avgFun = avgFun,
            avgValue = avgValue,
            tags = topTags
        )
    }
}

/**
 * The display name falls back from nickname to user_name to the first four characters of user_id
 * to a generic label. For example, user_id "abcdef" becomes "用户abcd...". Plain comments carry no
 * scores or tags, so those fields are left empty.
 */
private fun CommentItem.toUiItem(): ActivityCommentUiItem {
    val displayName = nickname?.takeIf { it.isNotBlank() }
        ?: user_name?.takeIf { it.isNotBlank() }
        ?: user_id?.takeIf { it.isNotBlank() }?.let { "用户${it.take(4)}..." }
        ?: "用户"
    return ActivityCommentUiItem(
        id = comment_id,
        createdAt = created_at,
        content = content,
        nickname = displayName,
        avatar = user_avatar,
        moodScore = null,
        funScore = null,
        valueScore = null,
        tags = emptyList(),
        anonymous = false,
        images = images.orEmpty().filter { it.isNotBlank() }
    )
}

private fun ActivityReviewItem.toUiItem(): ActivityCommentUiItem {
    // Anonymity applies only when the flag is exactly true. In that case both the name and the
    // avatar are hidden.
    val isAnonymous = anonymous == true
    val displayName = if (isAnonymous) {
        "匿名用户"
    } else {
        nickname?.takeIf { it.isNotBlank() }
            ?: user_name?.takeIf { it.isNotBlank() }
            ?: user_id?.takeIf { it.isNotBlank() }?.let { "用户${it.take(4)}..." }
            ?: "用户"
    }
    return ActivityCommentUiItem(
        id = review_id ?: (created_at.orEmpty() + user_id.orEmpty()),
        createdAt = created_at.orEmpty(),
        content = content.orEmpty(),
        nickname = displayName,
        avatar = if (isAnonymous) null else user_avatar,
        moodScore = mood_score,
        funScore = fun_score,
        valueScore = value_score,
        tags = tags.orEmpty(),
        anonymous = isAnonymous,
        replyCount = reply_count ?: replies.orEmpty().size,
        previewReplies = replies.orEmpty(),
        images = images.orEmpty().filter { it.isNotBlank() }
    )
}
