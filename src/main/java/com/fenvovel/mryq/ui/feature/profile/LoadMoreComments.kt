package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.utils.CustomToast

private suspend fun loadMoreComments(
    context: Context,
    isLoadingMoreComments: MutableState<Boolean>,
    commentPage: MutableState<Int>,
    api: ContentApiService,
    commentContentType: String,
    courseId: String,
    comments: MutableState<List<CommentItem>>,
    commentHasMore: MutableState<Boolean>,
    commentTotal: MutableState<Int?>,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>
) {
    isLoadingMoreComments.value = true
    val nextPage = commentPage.value + 1
    when (val r = safeApiCall { fetchCommentsResult(api, commentContentType, courseId, nextPage) }) {
        is NetworkResult.Success -> {
            val data = r.data
            // Null data counts as an empty page, which also ends paging.
            val list = data?.list ?: emptyList()
            comments.value = comments.value + list
            // A full page of 20 allows another request, which may come back empty.
            commentHasMore.value = list.size >= 20
            // Advances only on success, so a failed load retries the same page.
            commentPage.value = nextPage
            // Keeps the first total received; later pages never overwrite it.
            if (commentTotal.value == null) {
                commentTotal.value = data?.total
            }
            val (lm, lcs) = collectCommentLikeState(list)
            likedCommentIds.value = likedCommentIds.value + lm
            commentLikeCounts.value = commentLikeCounts.value + lcs
        }
        is NetworkResult.Error -> {
            CustomToast.failure(context, r.exception.message ?: "加载更多失败")
        }
    }
    // Cleared on both outcomes so another load can start.
    isLoadingMoreComments.value = false
}
