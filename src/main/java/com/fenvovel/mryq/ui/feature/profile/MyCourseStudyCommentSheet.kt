/*
 * Shows the comment sheet for one course and connects each of its callbacks to Compose state that
 * the caller owns, so every value the sheet shows and every change it makes goes through the
 * MutableState fields passed in. Liking a comment flips its liked flag and count at once and marks
 * it busy while the request runs; if the request throws, the old values are put back. Loading more
 * fetches the next page and appends only the comments not already listed. Sending posts either a
 * reply or a top-level comment, then reloads page 1 and replaces the list, the like maps, the
 * total and the paging state.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.ContentCommentSheet
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every field is a reference the caller holds, so writes made here
 * recompose whatever reads those states.
 */
internal class MyCourseStudyCommentSheet(
    private val commentText: MutableState<String>,
    private val isSendingComment: MutableState<Boolean>,
    private val showCommentSheet: MutableState<Boolean>,
    private val replyToCommentId: MutableState<String?>,
    private val replyToCommentName: MutableState<String?>,
    private val busyCommentIds: MutableState<Set<String>>,
    private val likedCommentIds: MutableState<Map<String, Boolean>>,
    private val commentLikeCounts: MutableState<Map<String, Int>>,
    private val scope: CoroutineScope,
    private val api: ContentApiService,
    private val context: Context,
    private val isLoadingMoreComments: MutableState<Boolean>,
    private val commentHasMore: MutableState<Boolean>,
    private val commentPage: MutableState<Int>,
    private val courseId: String,
    private val comments: MutableState<List<CommentItem>>,
    private val commentTotal: MutableState<Int?>,
    private val commentRepliesState: CommentRepliesState,
    private val isLoadingComments: MutableState<Boolean>,
    private val commentContentType: String
) {
    /**
     * Calling the instance emits the sheet. Each lambda is remembered with the state objects it
     * captures as keys, so it is rebuilt only when a different object is passed in, not when a
     * value changes.
     */
    @Composable
    operator fun invoke() {
        ContentCommentSheet(
            totalCount = commentTotal.value ?: comments.value.size,
            comments = comments.value,
            isLoading = isLoadingComments.value,
            isLoadingMore = isLoadingMoreComments.value,
            hasMore = commentHasMore.value,
            likedCommentIds = likedCommentIds.value,
            commentLikeCounts = commentLikeCounts.value,
            busyCommentIds = busyCommentIds.value,
            commentText = commentText.value,
            isSendingComment = isSendingComment.value,
            onCommentTextChange = remember(commentText) { { text -> commentText.value = text } },
            onDismiss = remember(
                isSendingComment,
                showCommentSheet,
                replyToCommentId,
                replyToCommentName
            ) {
                {
                    // Dismissing does nothing while a send is running, so the sheet stays open
                    // until the request ends. Closing the sheet also drops any pending reply
                    // target.
                    if (!isSendingComment.value) {
                        showCommentSheet.value = false
                        replyToCommentId.value = null
                        replyToCommentName.value = null
                    }
                }
            },
            onLikeComment = remember(
                busyCommentIds,
                likedCommentIds,
                commentLikeCounts,
                scope,
                api,
                context
            ) {
                { commentId, currentLiked, currentCount ->
                    if (commentId !in busyCommentIds.value) {
                        // Update the like state optimistically before the request completes
                        val nextLiked = !currentLiked
                        // The count moves one step in the new direction and never goes below 0;
                        // unliking a comment whose count is 0 gives 0, not -1.
                        val nextCount = (currentCount + if (nextLiked) 1 else -1).coerceAtLeast(0)
                        likedCommentIds.value =
                            likedCommentIds.value + (commentId to nextLiked)
                        commentLikeCounts.value =
                            commentLikeCounts.value + (commentId to nextCount)
                        // The id is marked busy before the launch, so a second tap is ignored
                        // until the finally block below releases it.
                        busyCommentIds.value = busyCommentIds.value + commentId
                        scope.launch {
                            try {
                                api.likeCourseComment(commentId = commentId)
                            } catch (error: Exception) {
                                // On failure, the liked flag and count captured before the tap are
                                // written back over whatever the maps hold for this id at that
                                // moment.
                                likedCommentIds.value =
                                    likedCommentIds.value + (commentId to currentLiked)
                                commentLikeCounts.value =
                                    commentLikeCounts.value + (commentId to currentCount)
                                CustomToast.warning(
                                    context,
                                    error.message ?: "操作失败"
                                )
                            } finally {
                                // This runs after success and after failure alike, so the id is
                                // freed either way.
                                busyCommentIds.value =
                                    busyCommentIds.value - commentId
                            }
                        }
                    }
                }
            },
            onLoadMore = remember(
                isLoadingMoreComments,
                commentHasMore,
                scope,
                commentPage,
                api,
                courseId,
                comments,
                commentTotal,
                likedCommentIds,
                commentLikeCounts,
                context
            ) {
                {
                    // The call is ignored while a page is loading or after the last response said
                    // there are no more pages.
                    if (!isLoadingMoreComments.value && commentHasMore.value) {
                        scope.launch {
                            isLoadingMoreComments.value = true
                            // The page number comes from the server's reply, so the request asks
                            // for the last reported page plus one.
                            val nextPage = commentPage.value + 1
                            try {
                                val pageData = api.getAllComments(
                                    contentType = commentContentType,
                                    contentId = courseId,
                                    page = nextPage
                                ).commentPage
                                val existingIds = comments.value.map { it.id }.toSet()
                                val mergedLikes =
                                    likedCommentIds.value.toMutableMap()
                                val mergedCounts =
                                    commentLikeCounts.value.toMutableMap()
                                // Comments already in the list are skipped so that overlapping
                                // pages do not add duplicates. Like data is written only for the
                                // appended comments, so the local like state of existing entries
                                // is kept.
                                val appended = pageData.items.filter { it.id !in existingIds }
                                appended.forEach { item ->
                                    mergedLikes[item.id] = item.isLiked
                                    // A negative count from the server is stored as 0.
                                    mergedCounts[item.id] = maxOf(item.likeCount, 0)
                                }
                                comments.value = comments.value + appended
                                likedCommentIds.value = mergedLikes
                                commentLikeCounts.value = mergedCounts
                                // A total of 0 or less is stored as null, which makes the sheet
                                // use the list size instead.
                                commentTotal.value = pageData.total.takeIf { it > 0 }
                                commentPage.value = pageData.page
                                commentHasMore.value = pageData.hasMore
                            } catch (error: Exception) {
                                CustomToast.warning(
                                    context,
                                    error.message ?: "加载评论失败"
                                )
                            } finally {
                                isLoadingMoreComments.value = false
                            }
                        }
                    }
                }
            },
            onSendComment = remember(
                commentText,
                context,
                isSendingComment,
                scope,
                replyToCommentId,
                api,
                courseId,
                replyToCommentName,
                comments,
                commentTotal,
                likedCommentIds,
                commentLikeCounts,
                commentRepliesState
            ) {
                {
                    // The text is trimmed before the blank check and before sending, so input made
                    // only of spaces shows a hint and never reaches the API.
                    val text = commentText.value.trim()
                    if (text.isBlank()) {
                        CustomToast.info(context, "请输入评论内容")
                    } else if (!isSendingComment.value) {
                        scope.launch {
                            isSendingComment.value = true
                            try {
                                if (replyToCommentId.value != null) {
                                    api.replyToComment(
                                        commentId = replyToCommentId.value!!,
                                        content = text
                                    )
                                    val replyCommentId = replyToCommentId.value!!
                                    // The replies of the answered comment are reloaded so that the
                                    // new reply appears under it.
                                    commentRepliesState.refreshReplies(replyCommentId)
                                    CustomToast.success(context, "回复成功")
                                } else {
                                    api.postComment(
                                        contentType = commentContentType,
                                        contentId = courseId,
                                        content = text
                                    )
                                    CustomToast.success(context, "评论成功")
                                }
                                // The input and the reply target are cleared only after the post
                                // succeeds. If it fails, the text stays in the field so it can be
                                // sent again.
                                commentText.value = ""
                                replyToCommentId.value = null
                                replyToCommentName.value = null
                                // Instead of inserting the new comment locally, the list restarts
                                // from page 1. Later pages that were loaded are dropped, and
                                // paging resumes from the page this reply reports.
                                val refreshedPage = api.getAllComments(
                                    contentType = commentContentType,
                                    contentId = courseId,
                                    page = 1
                                ).commentPage
                                comments.value = refreshedPage.items
                                commentTotal.value = refreshedPage.total.takeIf { it > 0 }
                                // Both like maps are rebuilt from this page alone, which drops the
                                // entries for comments that are no longer loaded.
                                likedCommentIds.value = refreshedPage.items.associate { it.id to it.isLiked }
                                commentLikeCounts.value =
                                    refreshedPage.items.associate { it.id to maxOf(it.likeCount, 0) }
                                commentPage.value = refreshedPage.page
                                commentHasMore.value = refreshedPage.hasMore
                            } catch (error: Exception) {
                                // This also catches a failed reload after a successful post; in
                                // that case the success toast has already appeared before this
                                // warning.
                                CustomToast.warning(context, error.message ?: "操作失败")
                            } finally {
                                isSendingComment.value = false
                            }
                        }
                    }
                }
            },
            replyToName = replyToCommentName.value,
            disableActions = false,
            onReply = remember(replyToCommentId, replyToCommentName) {
                { commentId, replyName ->
                    replyToCommentId.value = commentId
                    // Once a target is set, the next send goes through replyToComment instead of
                    // postComment.
                    replyToCommentName.value = replyName
                }
            },
            onClearReply = remember(replyToCommentId, replyToCommentName) {
                {
                    // Clearing both fields makes the next send a top-level comment again.
                    replyToCommentId.value = null
                    replyToCommentName.value = null
                }
            },
            repliesState = commentRepliesState
        )
    }
}
