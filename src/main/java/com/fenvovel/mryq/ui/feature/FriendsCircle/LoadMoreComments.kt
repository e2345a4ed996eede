/*
 * Fetches the next page of comments for a target and appends it to Compose state owned by the
 * caller. The target type picks one of three endpoints, each asked for 20 items. Success extends
 * the list, page counter, has-more flag and both like maps, while an error shows a toast. The
 * loading flag is raised before the request and lowered after either outcome.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.model.CommentListData
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.utils.CustomToast

/** 加载更多评论 */
suspend fun loadMoreComments(
    targetType: String,
    context: Context,
    isLoadingMoreComments: MutableState<Boolean>,
    commentPage: MutableState<Int>,
    commentApi: ContentApiService,
    targetId: String,
    comments: MutableState<List<CommentItem>>,
    commentHasMore: MutableState<Boolean>,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>
) {
    isLoadingMoreComments.value = true
    // commentPage advances only on success, so a failed load asks for the same page again; after
    // page 1 this requests page 2.
    val nextPage = commentPage.value + 1
    val result = when (targetType) {
        "topic" -> safeApiCall { commentApi.getTopicComments(targetId, page = nextPage, size = 20) }
        "sf_program", "course" -> safeApiCall { commentApi.getCommentsForContent(targetType, targetId, page = nextPage, size = 20) }
        else -> safeApiCall { commentApi.getContentComments(targetType, targetId, page = nextPage, size = 20) }
    }
    when (result) {
        is NetworkResult.Success -> {
            val data: CommentListData? = result.data
            val newComments = data?.list ?: emptyList()
            comments.value = comments.value + newComments
            // A full page means more may exist: 20 results keeps it true, 7 ends paging.
            commentHasMore.value = newComments.size >= 20
            commentPage.value = nextPage
            val (newLiked, newCounts) = collectCommentLikeState(newComments)
            likedCommentIds.value = likedCommentIds.value + newLiked
            commentLikeCounts.value = commentLikeCounts.value + newCounts
        }
        is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "获取评论失败")
    }
    isLoadingMoreComments.value = false
}
