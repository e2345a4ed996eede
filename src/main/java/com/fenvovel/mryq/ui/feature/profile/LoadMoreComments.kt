/*
 * Appends the next page of comments to Compose state supplied by the caller. The private variant
 * fetches through fetchCommentsResult, while the internal one sends "topic" to fetchTopicComments
 * and any other type to fetchContentComments. Both hold the loading flag for the whole request and
 * advance the page only on success. They also merge each comment's like flag and count into the
 * shared maps. An error only shows a toast.
 */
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
    // The page advances by one, so commentPage 1 requests page 2. commentPage is written back only
    // on success, so a failed load asks for the same page again.
    val nextPage = commentPage.value + 1
    when (val r = safeApiCall { fetchCommentsResult(api, commentContentType, courseId, nextPage) }) {
        is NetworkResult.Success -> {
            val data = r.data
            val list = data?.list ?: emptyList()
            comments.value = comments.value + list
            // A page of 20 items keeps loading enabled, while a page of 13 turns it off.
            commentHasMore.value = list.size >= 20
            commentPage.value = nextPage
            // The total comes from the first page that supplies one, and later pages do not
            // overwrite it.
            if (commentTotal.value == null) {
                commentTotal.value = data?.total
            }
            val (lm, lcs) = collectCommentLikeState(list)
            // Map addition lets entries from the new page replace any existing entry with the same
            // comment ID.
            likedCommentIds.value = likedCommentIds.value + lm
            commentLikeCounts.value = commentLikeCounts.value + lcs
        }
        is NetworkResult.Error -> {
            CustomToast.failure(context, r.exception.message ?: "加载更多失败")
        }
    }
    // The flag is cleared after both branches, so a failed load does not leave it set.
    isLoadingMoreComments.value = false
}

/**
 * 加载更多评论
 * @param targetId 评论目标 ID（临时动态为 topic_post_id，普通内容为内容 ID）
 * @param targetType 评论目标类型（"topic" 表示临时动态，其他值直接作为 target_type 使用）
 * @param comments 当前评论列表
 * @param commentTotal 评论总数
 * @param commentPage 当前页码
 * @param commentHasMore 是否还有更多评论
 * @param isLoadingMoreComments 是否正在加载更多评论
 */
internal suspend fun loadMoreComments(
    targetId: String,
    targetType: String,
    comments: MutableState<List<CommentItem>>,
    commentTotal: MutableState<Int?>,
    commentPage: MutableState<Int>,
    commentHasMore: MutableState<Boolean>,
    isLoadingMoreComments: MutableState<Boolean>,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
    commentApi: ContentApiService,
    context: Context,
) {
    isLoadingMoreComments.value = true
    val nextPage = commentPage.value + 1
    // Only the exact string "topic" takes the topic fetch, and every other type is passed through
    // unchanged.
    val result = if (targetType == "topic") {
        safeApiCall { fetchTopicComments(commentApi, targetId, nextPage) }
    } else {
        safeApiCall { fetchContentComments(commentApi, targetType, targetId, nextPage) }
    }
    when (result) {
        is NetworkResult.Success -> {
            val commentListData = result.data
            // A null response body counts as an empty page, which appends nothing and sets
            // commentHasMore to false.
            val loaded = commentListData?.list.orEmpty()
            comments.value = comments.value + loaded
            commentHasMore.value = loaded.size >= 20
            commentPage.value = nextPage
            if (commentTotal.value == null) {
                commentTotal.value = commentListData?.total
            }
            val (likedState, countState) = collectCommentLikeState(loaded)
            likedCommentIds.value = likedCommentIds.value + likedState
            commentLikeCounts.value = commentLikeCounts.value + countState
        }
        is NetworkResult.Error -> {
            CustomToast.failure(context, result.exception.message ?: "获取评论失败")
        }
    }
    isLoadingMoreComments.value = false
}
