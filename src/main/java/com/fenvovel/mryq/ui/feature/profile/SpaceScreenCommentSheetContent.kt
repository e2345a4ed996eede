/*
 * Drives the comment bottom sheet of the space screen by connecting a set of caller-owned Compose
 * states to ContentCommentSheet. The invoke composable reads those states to render the sheet and
 * builds remembered callbacks for typing, dismissing, liking, paging, sending and replying. Each
 * callback launches its network work on the shared scope and writes the results back into the same
 * states, which recomposes the sheet. Likes are applied optimistically and reverted on failure.
 * Busy sets and sending and loading flags keep the same comment or request from running twice
 * while one is still in flight.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenvovel.mryq.api.content.CommentSubmitRequest
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.ContentCommentSheet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Creates no state of its own: every MutableState comes from the caller, so writes made here are
 * seen by any other code holding the same states, and paging continues from whatever page number
 * commentPage already holds.
 */
internal class SpaceScreenCommentSheetContent(
    private val commentText: MutableState<String>,
    private val showCommentSheet: MutableState<Boolean>,
    private val replyToCommentId: MutableState<String?>,
    private val replyToCommentName: MutableState<String?>,
    private val scope: CoroutineScope,
    private val commentApi: ContentApiService,
    private val context: Context,
    private val commentTargetId: MutableState<String?>,
    private val commentTargetType: MutableState<String?>,
    private val commentRepliesState: CommentRepliesState,
    private val spaceViewModel: SpaceViewModel,
    private val commentTotal: MutableState<Int?>,
    private val comments: MutableState<List<CommentItem>>,
    private val isLoadingComments: MutableState<Boolean>,
    private val isLoadingMoreComments: MutableState<Boolean>,
    private val commentHasMore: MutableState<Boolean>,
    private val likedCommentIds: MutableState<Map<String, Boolean>>,
    private val commentLikeCounts: MutableState<Map<String, Int>>,
    private val busyCommentIds: MutableState<Set<String>>,
    private val isSendingComment: MutableState<Boolean>,
    private val commentPage: MutableState<Int>,
) {
    /**
     * Reading each state's value during composition subscribes this composable to it, so any write
     * made by the callbacks below recomposes the sheet with fresh values.
     */
    @Composable
    operator fun invoke() {
        // The server's total is preferred; until a response has set one, the count falls back to
        // the number of loaded comments, e.g. a null total with 12 loaded comments shows 12.
        val textCount = commentTotal.value ?: comments.value.size
        val commentList = comments.value
        val isLoading = isLoadingComments.value
        val isLoadingMore = isLoadingMoreComments.value
        val hasMore = commentHasMore.value
        val likedMap = likedCommentIds.value
        val likeCounts = commentLikeCounts.value
        val busySet = busyCommentIds.value
        val commentTextValue = commentText.value
        val isSending = isSendingComment.value
        val replyName = replyToCommentName.value
        // Callbacks are remembered by the identity of the state holders, not their values, and
        // read .value only when invoked, so they stay stable across recompositions yet still see
        // current state.
        val onCommentTextChange =
            remember(
                commentText,
            ) {
                { value: String -> commentText.value = value }
            }
        val onDismissComment =
            remember(
                showCommentSheet,
                replyToCommentId,
                replyToCommentName,
            ) {
                {
                    // The sheet stays open while a comment is being sent
                    if (!isSendingComment.value) {
                        showCommentSheet.value = false
                        // Closing also drops any pending reply target, so reopening the sheet
                        // starts a top-level comment.
                        replyToCommentId.value = null
                        replyToCommentName.value = null
                    }
                    Unit
                }
            }
        val onLikeComment =
            remember(
                scope,
                commentApi,
                context,
            ) {
                { commentId: String, likedState: Boolean, countValue: Int ->
                    if (commentId !in busyCommentIds.value) {
                        // Optimistic update, confirmed or reverted once the request finishes
                        val nextLiked = !likedState
                        // Example: liked with 5 likes becomes unliked with 4; unliked with 0
                        // becomes liked with 1; a liked comment reporting 0 stays at 0 because of
                        // the floor.
                        val nextCount = (countValue + if (likedState) -1 else 1).coerceAtLeast(0)
                        likedCommentIds.value = likedCommentIds.value + (commentId to nextLiked)
                        commentLikeCounts.value = commentLikeCounts.value + (commentId to nextCount)
                        // Marking the id busy turns further taps on this comment into no-ops until
                        // the finally block below clears it.
                        busyCommentIds.value = busyCommentIds.value + commentId
                        scope.launch {
                            try {
                                // The request is chosen from the state before the tap, so a liked
                                // comment is unliked and an unliked one is liked.
                                val response = if (likedState) commentApi.unlikeComment(commentId) else commentApi.likeComment(commentId)
                                if (response.code == 200 && response.data != null) {
                                    // On success, the server's liked flag and count replace the
                                    // optimistic values, which also picks up likes made by others
                                    // in the meantime.
                                    likedCommentIds.value = likedCommentIds.value + (commentId to response.data.liked)
                                    commentLikeCounts.value = commentLikeCounts.value + (commentId to response.data.likeCount)
                                } else {
                                    // A non-200 code or missing data restores exactly the values
                                    // the sheet passed in, undoing the optimistic change.
                                    likedCommentIds.value = likedCommentIds.value + (commentId to likedState)
                                    commentLikeCounts.value = commentLikeCounts.value + (commentId to countValue)
                                    val message = response.message ?: response.msg ?: "点赞失败"
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                }
                            } catch (_: Exception) {
                                // Thrown errors such as network failures are reverted the same way
                                // as rejected responses.
                                likedCommentIds.value = likedCommentIds.value + (commentId to likedState)
                                commentLikeCounts.value = commentLikeCounts.value + (commentId to countValue)
                                Toast.makeText(context, "点赞失败", Toast.LENGTH_SHORT).show()
                            } finally {
                                // Runs on every outcome, including cancellation, so a failed
                                // request never leaves the comment locked as busy.
                                busyCommentIds.value = busyCommentIds.value - commentId
                            }
                        }
                    }
                    Unit
                }
            }
        val onLoadMore =
            remember(
                commentTargetId,
                commentTargetType,
                scope,
                commentApi,
                context,
            ) {
                {
                    // Missing or whitespace-only target values become empty strings and make the
                    // whole callback a no-op.
                    val targetId = commentTargetId.value?.trim().orEmpty()
                    val targetType = commentTargetType.value?.trim().orEmpty()
                    if (targetId.isNotBlank() && targetType.isNotBlank()) {
                        // Skips while a page is already loading or when the last response reported
                        // no more pages.
                        if (!isLoadingMoreComments.value && commentHasMore.value) {
                            scope.launch {
                                isLoadingMoreComments.value = true
                                try {
                                    // The page counter advances only after a successful response,
                                    // so a failed load retries the same page next time; e.g.
                                    // commentPage 1 requests page 2.
                                    val nextPage = commentPage.value + 1
                                    val response =
                                        commentApi.getComments(
                                            targetId = targetId,
                                            targetType = targetType,
                                            page = nextPage,
                                            limit = 50,
                                            sort = "hot",
                                        )
                                    // A page for a sheet that was closed or moved to another post is dropped.
                                    if (!showCommentSheet.value || commentTargetId.value?.trim() != targetId) return@launch
                                    if (response.code == 200 && response.data != null) {
                                        val list = response.data.records
                                        // New records are appended after the existing ones; total
                                        // and hasMore come from this latest page, and a null
                                        // hasMore counts as false, which stops further paging.
                                        comments.value = comments.value + list
                                        commentTotal.value = response.data.total
                                        commentHasMore.value = response.data.hasMore == true
                                        commentPage.value = nextPage
                                        // Adding the pairs merges them into the map, keeping
                                        // entries from earlier pages and overwriting any id that
                                        // appears again.
                                        likedCommentIds.value =
                                            likedCommentIds.value +
                                                list.map { it.id to it.liked }
                                        commentLikeCounts.value =
                                            commentLikeCounts.value +
                                                list.map { it.id to it.likeCount }
                                    } else {
                                        Toast.makeText(
                                            context,
                                            response.message ?: response.msg ?: "加载评论失败",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    }
                                } catch (_: Exception) {
                                    Toast.makeText(context, "加载评论失败", Toast.LENGTH_SHORT).show()
                                } finally {
                                    // Clearing here also covers the early return for a stale
                                    // sheet, so the loading flag is never left set.
                                    isLoadingMoreComments.value = false
                                }
                            }
                        }
                    }
                    Unit
                }
            }
        val onSendComment =
            remember(
                commentTargetId,
                commentTargetType,
                commentText,
                scope,
                replyToCommentId,
                commentApi,
                replyToCommentName,
                context,
                commentRepliesState,
                spaceViewModel,
            ) {
                {
                    val targetId = commentTargetId.value?.trim().orEmpty()
                    val targetType = commentTargetType.value?.trim().orEmpty()
                    val content = commentText.value.trim()
                    // Text that is blank after trimming is not sent, and the trimmed text is what
                    // gets submitted.
                    if (targetId.isNotBlank() && targetType.isNotBlank() && content.isNotBlank()) {
                        // While this flag is set, a second submit is ignored and onDismissComment
                        // keeps the sheet open until the request ends.
                        if (!isSendingComment.value) {
                            scope.launch {
                                isSendingComment.value = true
                                try {
                                    // The reply target is captured before the request, so clearing
                                    // it on success below does not change which thread gets
                                    // refreshed.
                                    val parentId = replyToCommentId.value
                                    val response =
                                        commentApi.submitComment(
                                            CommentSubmitRequest(
                                                targetId = targetId,
                                                targetType = targetType,
                                                content = content,
                                                parentId = parentId,
                                            ),
                                        )
                                    if (response.code == 200) {
                                        // Input and reply target are cleared only on success, so
                                        // after a failed send the text stays in place for another
                                        // try.
                                        commentText.value = ""
                                        replyToCommentId.value = null
                                        replyToCommentName.value = null
                                        // A reply refreshes only the parent's reply list in the
                                        // shared replies state; a top-level comment reloads the
                                        // main list instead.
                                        if (parentId != null) {
                                            commentRepliesState.parentId = parentId
                                            commentRepliesState.refreshReplies(parentId)
                                        } else {
                                            // The first page is fetched again instead of inserting
                                            // the new comment locally, so its position follows the
                                            // server's hot ordering.
                                            val listResponse =
                                                commentApi.getComments(
                                                    targetId = targetId,
                                                    targetType = targetType,
                                                    page = 1,
                                                    limit = 50,
                                                    sort = "hot",
                                                )
                                            if (listResponse.code == 200 && listResponse.data != null) {
                                                // Unlike paging, the list and both like maps are
                                                // replaced rather than merged, and the page counter
                                                // resets to 1, so any further pages loaded earlier
                                                // are discarded.
                                                comments.value = listResponse.data.records
                                                commentTotal.value = listResponse.data.total
                                                commentHasMore.value = listResponse.data.hasMore == true
                                                commentPage.value = 1
                                                likedCommentIds.value =
                                                    listResponse.data.records.associate { it.id to it.liked }
                                                commentLikeCounts.value =
                                                    listResponse.data.records.associate { it.id to it.likeCount }
                                            }
                                        }
                                        // The success message is shown even if the reload failed,
                                        // because the comment itself was already accepted.
                                        Toast.makeText(context, "评论已发送", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            response.message ?: response.msg ?: "评论失败",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    }
                                } catch (_: Exception) {
                                    Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show()
                                } finally {
                                    // Reset on every outcome so the sheet can be dismissed and a
                                    // new comment sent afterwards.
                                    isSendingComment.value = false
                                }
                            }
                        }
                    }
                    Unit
                }
            }
        val onReplyClick =
            remember(
                replyToCommentId,
                replyToCommentName,
            ) {
                { commentId: String, name: String? ->
                    replyToCommentId.value = commentId
                    // Setting a reply target makes the next send use that comment as the parent;
                    // the name is only passed to the sheet for display.
                    replyToCommentName.value = name
                    Unit
                }
            }
        val onClearReply =
            remember(
                replyToCommentId,
                replyToCommentName,
            ) {
                {
                    // Clearing both fields makes the next send a top-level comment again.
                    replyToCommentId.value = null
                    replyToCommentName.value = null
                    Unit
                }
            }
        // Only plain values and callbacks go to the sheet, along with the shared replies state,
        // which onSendComment also refreshes after a reply.
        ContentCommentSheet(
            textCount = textCount,
            commentList = commentList,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            hasMore = hasMore,
            likedMap = likedMap,
            likeCounts = likeCounts,
            busySet = busySet,
            commentText = commentTextValue,
            isSending = isSending,
            onCommentTextChange = onCommentTextChange,
            onDismiss = onDismissComment,
            onLikeComment = onLikeComment,
            onLoadMore = onLoadMore,
            onSendComment = onSendComment,
            replyToName = replyName,
            onReplyClick = onReplyClick,
            onClearReply = onClearReply,
            repliesState = commentRepliesState,
        )
    }
}
