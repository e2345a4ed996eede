package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.utils.CustomToast
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reads page [pageNo] of the target's comments into the given state: appended when [loadMore],
 * otherwise replacing the list. A result whose [fetchToken] no longer matches the current token
 * (a newer fetch started meanwhile) is dropped. A failed read shows a toast and changes nothing.
 */
internal suspend fun fetchComments(
    targetId: String,
    targetType: String,
    highlightCommentId: String?,
    context: Context,
    commentApi: ContentApiService,
    commentsFetchTokenState: MutableIntState,
    commentsState: MutableState<List<CommentItem>>,
    commentHasMoreState: MutableState<Boolean>,
    commentPageState: MutableState<Int>,
    commentTotalState: MutableState<Int>,
    likedCommentIdsState: MutableState<Map<String, Boolean>>,
    commentLikeCountsState: MutableState<Map<String, Int>>,
    pageNo: Int,
    loadMore: Boolean,
    fetchToken: Int,
) {
    if (targetId.isBlank() || targetType.isBlank()) return
    runCatching {
        loadRemoteCommentsForManagedTarget(targetId, targetType, pageNo, highlightCommentId, context, commentApi)
    }.onSuccess { data ->
        if (fetchToken != commentsFetchTokenState.intValue) return@onSuccess
        val (liked, counts) = collectCommentLikeState(data.comments)
        if (loadMore) {
            commentsState.value = commentsState.value + data.comments
            likedCommentIdsState.value = likedCommentIdsState.value + liked
            commentLikeCountsState.value = commentLikeCountsState.value + counts
        } else {
            commentsState.value = data.comments
            likedCommentIdsState.value = liked
            commentLikeCountsState.value = counts
        }
        commentPageState.value = data.page ?: pageNo
        commentHasMoreState.value = data.hasMore
        commentTotalState.value = data.total ?: commentTotalState.value
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CustomToast.failure(context, throwable.displayMessage("获取评论失败"))
    }
}
