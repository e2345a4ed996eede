/*
 * Fetches the next page of comments for one target through fetchComments and keeps a loading flag
 * raised for the duration of the call. All list, paging, total and like state lives in the
 * caller's Compose states, and fetchComments updates it.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem

private suspend fun loadMoreComments(
    commentApi: ContentApiService,
    targetType: String,
    targetId: String,
    context: Context,
    isLoadingMoreComments: MutableState<Boolean>,
    commentHasMore: MutableState<Boolean>,
    commentPage: MutableState<Int>,
    commentTotal: MutableState<Int>,
    commentsFetchToken: MutableIntState,
    highlightCommentId: String?,
    comments: MutableState<List<CommentItem>>,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
) {
    // This is set before the suspend call so that the flag stays true for the whole fetch.
    isLoadingMoreComments.value = true
    // Requests the page after the current one, so commentPage 2 asks for page 3, and passes the
    // token value as it is read at this moment.
    fetchComments(
        commentApi = commentApi,
        targetType = targetType,
        targetId = targetId,
        context = context,
        commentsFetchTokenState = commentsFetchToken,
        commentsState = comments,
        commentHasMoreState = commentHasMore,
        commentPageState = commentPage,
        commentTotalState = commentTotal,
        likedCommentIdsState = likedCommentIds,
        commentLikeCountsState = commentLikeCounts,
        pageNo = commentPage.value + 1,
        loadMore = true,
        fetchToken = commentsFetchToken.intValue,
        highlightCommentId = highlightCommentId,
    )
    isLoadingMoreComments.value = false
}
