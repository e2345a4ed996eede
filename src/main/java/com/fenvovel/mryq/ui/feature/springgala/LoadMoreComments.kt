/*
 * Fetches the next page of comments for a program item and appends it to Compose state owned by
 * the caller. A loading flag is raised, the request goes through safeApiCall, and a success result
 * extends the list, page number, has-more flag, total and like maps together. An error only shows
 * a failure toast. The flag is lowered after either result.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun loadMoreComments(
    context: Context,
    isLoadingMoreComments: androidx.compose.runtime.MutableState<Boolean>,
    commentPage: androidx.compose.runtime.MutableState<Int>,
    api: ContentApiService,
    commentContentType: String,
    item: ProgramItem,
    comments: androidx.compose.runtime.MutableState<List<CommentItem>>,
    commentHasMore: androidx.compose.runtime.MutableState<Boolean>,
    commentTotal: androidx.compose.runtime.MutableState<Int?>,
    likedCommentIds: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
    commentLikeCounts: androidx.compose.runtime.MutableState<Map<String, Int>>
) {
    isLoadingMoreComments.value = true
    // The page counter only advances on success, so after a failed request for page 2 the next
    // call asks for page 2 again.
    val nextPage = commentPage.value + 1
    when (val pageResult = safeApiCall { api.getCommentsForContent(commentContentType, item.id, nextPage) }) {
        is NetworkResult.Success -> {
            // A null body or null list counts as an empty page, which also sets commentHasMore to
            // false.
            val data = pageResult.data?.list.orEmpty()
            // Rows are appended as returned, with no check for ids already in the list.
            comments.value = comments.value + data
            // 一页满 20 条时认为还有更多
            commentHasMore.value = data.size >= 20
            commentPage.value = nextPage
            // The total is kept from the first response that supplies one, and later pages do not
            // overwrite it.
            if (commentTotal.value == null) commentTotal.value = pageResult.data?.total
            collectCommentLikeState(data).let { (newLikedMap, newCountMap) ->
                likedCommentIds.value = likedCommentIds.value + newLikedMap
                commentLikeCounts.value = commentLikeCounts.value + newCountMap
            }
        }
        is NetworkResult.Error -> CustomToast.failure(context, pageResult.exception.message ?: "加载更多失败")
    }
    isLoadingMoreComments.value = false
}
