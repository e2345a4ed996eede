/*
 * Shows the course comment sheet and connects its actions to the content API. All list, paging,
 * reply, draft and like state lives in MutableState objects owned by the caller. Sending puts the
 * created comment at the top and raises the total, loading more appends the next page, and liking
 * updates maps at once and rolls them back if the request fails. Each request runs in the given
 * scope, and a flag (isSendingComment, isLoadingMoreComments, busyCommentIds) blocks a repeat of
 * the same action while one is pending. isLoadingComments is only read here.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.ContentCommentSheet
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ImmersiveCourseCommentContent(
    context: Context,
    api: ContentApiService,
    scope: CoroutineScope,
    courseId: String,
    commentContentType: String,
    commentRepliesState: CommentRepliesState,
    commentsState: MutableState<List<CommentItem>>,
    commentTotalState: MutableState<Int?>,
    commentCountState: MutableState<Int>,
    isLoadingCommentsState: MutableState<Boolean>,
    isLoadingMoreCommentsState: MutableState<Boolean>,
    commentHasMoreState: MutableState<Boolean>,
    commentPageState: MutableState<Int>,
    replyToCommentIdState: MutableState<String?>,
    replyToCommentNameState: MutableState<String?>,
    commentTextState: MutableState<String>,
    isSendingCommentState: MutableState<Boolean>,
    showCommentSheetState: MutableState<Boolean>,
    likedCommentIdsState: MutableState<Map<String, Boolean>>,
    commentLikeCountsState: MutableState<Map<String, Int>>,
    busyCommentIdsState: MutableState<Set<String>>
) {
    // These delegates read and write the caller's states directly, so each assignment below also
    // reaches any other reader of the same state.
    var comments by commentsState
    var commentTotal by commentTotalState
    var commentCount by commentCountState
    val isLoadingComments by isLoadingCommentsState
    var isLoadingMoreComments by isLoadingMoreCommentsState
    var commentHasMore by commentHasMoreState
    var commentPage by commentPageState
    var replyToCommentId by replyToCommentIdState
    var replyToCommentName by replyToCommentNameState
    var commentText by commentTextState
    var isSendingComment by isSendingCommentState
    var showCommentSheet by showCommentSheetState
    var likedCommentIds by likedCommentIdsState
    var commentLikeCounts by commentLikeCountsState
    var busyCommentIds by busyCommentIdsState

    // If the server total is unknown (null), the header count falls back to the loaded list size,
    // e.g. null with 7 loaded shows 7.
    val effectiveTotal = commentTotal ?: comments.size
    // Keyed on the state object, so the same lambda instance survives recompositions until a
    // different state is passed.
    val onCommentTextChange = remember(commentTextState) { { text: String -> commentText = text } }
    // The keys are state objects, not their values, so the lambda is not rebuilt on each
    // keystroke. It still reads current values through the delegates each time it runs.
    val onSendComment = remember(commentTextState, context, isSendingCommentState, scope, replyToCommentIdState, api, courseId, replyToCommentNameState, commentsState, commentTotalState, likedCommentIdsState, commentLikeCountsState, commentRepliesState, commentCountState) {
        {
            val content = commentText.trim()
            // Whitespace-only drafts get a toast and never reach the API.
            if (content.isBlank()) {
                CustomToast.info(context, "请输入评论内容")
            } else if (!isSendingComment) {
                scope.launch {
                    isSendingComment = true
                    // Read once, so the same target is used for both ids and the toast even if the
                    // reply target changes during the request.
                    val replyId = replyToCommentId
                    try {
                        val comment = api.createComment(
                            type = commentContentType,
                            contentId = courseId,
                            content = content,
                            rootId = replyId,
                            replyCommentId = replyId
                        )
                        // Example: total 10 with 3 loaded gives 11, and total null with 3 loaded
                        // gives 4. coerceAtLeast keeps the total from falling below the list size.
                        val previousTotal = commentTotal ?: comments.size
                        // The local like maps are applied again to the new list, so optimistic
                        // like states and counts carry over to every item.
                        val nextComments = applyEngagementToComments(
                            comments = listOf(comment) + comments,
                            likedMap = likedCommentIds,
                            countMap = commentLikeCounts
                        )
                        val nextTotal = (previousTotal + 1).coerceAtLeast(nextComments.size)
                        comments = nextComments
                        commentTotal = nextTotal
                        commentCount = nextTotal
                        // Pushes the new list and total into the shared replies state for this
                        // course.
                        commentRepliesState.updateComments(courseId, nextComments, nextTotal)
                        // The draft and reply target are cleared only on success, so a failed send
                        // keeps the text for another try.
                        commentText = ""
                        replyToCommentId = null
                        replyToCommentName = null
                        CustomToast.success(context, if (replyId == null) "评论已发表" else "回复已发表")
                    } catch (error: Exception) {
                        CustomToast.failure(context, error.localizedMessage ?: "发送评论失败")
                    } finally {
                        // Cleared on both success and failure, so sending is never left locked.
                        isSendingComment = false
                    }
                }
            }
        }
    }

    ContentCommentSheet(
        totalCount = effectiveTotal,
        comments = comments,
        isLoading = isLoadingComments,
        isLoadingMore = isLoadingMoreComments,
        hasMore = commentHasMore,
        likedCommentIds = likedCommentIds,
        commentLikeCounts = commentLikeCounts,
        busyIds = busyCommentIds,
        commentText = commentText,
        isSending = isSendingComment,
        onCommentTextChange = onCommentTextChange,
        onDismiss = {
            if (!isSendingComment) {
                // Ignored while a send is pending. Closing drops the reply target but keeps the
                // draft text.
                showCommentSheet = false
                replyToCommentId = null
                replyToCommentName = null
            }
        },
        onLike = { targetId, liked, currentCount ->
            if (!busyCommentIds.contains(targetId)) {
                val nextLiked = !liked
                // Example: liked at 5 becomes unliked at 4, and unliked at 0 becomes 1. A liked
                // count of 0 stays 0 instead of going negative.
                val nextCount = (currentCount + if (liked) -1 else 1).coerceAtLeast(0)
                // Optimistic update; reverted if the request fails
                likedCommentIds = likedCommentIds + (targetId to nextLiked)
                commentLikeCounts = commentLikeCounts + (targetId to nextCount)
                // While the id is busy, further taps on that comment are ignored until the request
                // ends.
                busyCommentIds = busyCommentIds + targetId
                scope.launch {
                    try {
                        if (liked) api.unlikeComment(targetId) else api.likeComment(targetId)
                    } catch (error: Exception) {
                        // Puts back the values from tap time, changing only this comment's
                        // entries.
                        likedCommentIds = likedCommentIds + (targetId to liked)
                        commentLikeCounts = commentLikeCounts + (targetId to currentCount)
                        CustomToast.failure(context, "评论点赞失败")
                    } finally {
                        // Cleared in finally so a failed request does not lock the comment.
                        busyCommentIds = busyCommentIds - targetId
                    }
                }
            }
        },
        onLoadMore = {
            if (!isLoadingMoreComments && commentHasMore) {
                scope.launch {
                    isLoadingMoreComments = true
                    try {
                        // commentPage advances only after a successful response, so a failed load
                        // tries the same page again.
                        val nextPage = commentPage + 1
                        val response = api.getAllComments(commentContentType, courseId, page = nextPage, size = 20).commentPage
                        val nextComments = applyEngagementToComments(
                            comments = response.items,
                            likedMap = likedCommentIds,
                            countMap = commentLikeCounts
                        )
                        comments = comments + nextComments
                        commentHasMore = response.hasMore
                        // The server total replaces the locally raised total from sending.
                        commentTotal = response.total
                        commentPage = nextPage
                    } catch (error: Exception) {
                        // On failure the list, page and hasMore keep their previous values.
                        CustomToast.failure(context, "加载评论失败")
                    } finally {
                        isLoadingMoreComments = false
                    }
                }
            }
        },
        onSendComment = onSendComment,
        replyToName = replyToCommentName,
        onReply = { commentId, name ->
            replyToCommentId = commentId
            replyToCommentName = name
        },
        onCancelReply = {
            replyToCommentId = null
            replyToCommentName = null
        },
        replyRepliesState = commentRepliesState
    )
}
