/*
 * Connects a comment sheet UI to the content comment API: it reads and writes caller-owned Compose
 * state holders, and it passes snapshots of them plus action callbacks to ContentCommentSheet.
 * Liking, paging and sending each launch a coroutine in the supplied scope and write their results
 * back into those holders, which recomposes the sheet. Paging and sending read commentsFetchToken
 * when they start and drop their results if the token has changed by the time the response
 * arrives, so a newer fetch is not overwritten by an older one. Busy and loading flags set before
 * each launch keep duplicate requests out.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every piece of mutable data lives in the injected MutableState holders, and this class keeps
 * none of its own, so a new instance built with the same holders continues where the last one left
 * off.
 */
internal class ManagedContentCommentSheetContent(
    private val commentTextState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val replyToCommentIdState: MutableState<String?>,
    private val replyToCommentNameState: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val commentApi: ContentApiService,
    private val targetId: String,
    private val targetType: String,
    private val highlightCommentId: String?,
    private val commentRepliesState: CommentRepliesState,
    private val onCommentCountUpdated: (Int) -> Unit,
    private val appearance: CommentSheetAppearance,
    private val commentTotalState: MutableState<Int?>,
    private val commentsState: MutableState<List<CommentItem>>,
    private val isLoadingCommentsState: MutableState<Boolean>,
    private val isLoadingMoreCommentsState: MutableState<Boolean>,
    private val commentHasMoreState: MutableState<Boolean>,
    private val likedCommentIdsState: MutableState<Map<String, Boolean>>,
    private val commentLikeCountsState: MutableState<Map<String, Int>>,
    private val busyCommentIdsState: MutableState<Set<String>>,
    private val isSendingCommentState: MutableState<Boolean>,
    private val commentPageState: MutableState<Int>,
    private val commentsFetchTokenState: MutableIntState
) {

    /**
     * Each private var below only forwards to its holder's value, so plain assignments in the
     * actions are Compose state writes that recompose the sheet.
     */
    private var commentText: String
        get() = commentTextState.value
        set(value) {
            commentTextState.value = value
        }

    private var isSendingComment: Boolean
        get() = isSendingCommentState.value
        set(value) {
            isSendingCommentState.value = value
        }

    private var replyToCommentId: String?
        get() = replyToCommentIdState.value
        set(value) {
            replyToCommentIdState.value = value
        }

    private var replyToCommentName: String?
        get() = replyToCommentNameState.value
        set(value) {
            replyToCommentNameState.value = value
        }

    private var commentTotal: Int?
        get() = commentTotalState.value
        set(value) {
            commentTotalState.value = value
        }

    private var comments: List<CommentItem>
        get() = commentsState.value
        set(value) {
            commentsState.value = value
        }

    private var isLoadingComments: Boolean
        get() = isLoadingCommentsState.value
        set(value) {
            isLoadingCommentsState.value = value
        }

    private var isLoadingMoreComments: Boolean
        get() = isLoadingMoreCommentsState.value
        set(value) {
            isLoadingMoreCommentsState.value = value
        }

    private var commentHasMore: Boolean
        get() = commentHasMoreState.value
        set(value) {
            commentHasMoreState.value = value
        }

    private var likedCommentIds: Map<String, Boolean>
        get() = likedCommentIdsState.value
        set(value) {
            likedCommentIdsState.value = value
        }

    private var commentLikeCounts: Map<String, Int>
        get() = commentLikeCountsState.value
        set(value) {
            commentLikeCountsState.value = value
        }

    private var busyCommentIds: Set<String>
        get() = busyCommentIdsState.value
        set(value) {
            busyCommentIdsState.value = value
        }

    private var commentPage: Int
        get() = commentPageState.value
        set(value) {
            commentPageState.value = value
        }

    /**
     * This class only reads this counter, as a generation marker; whatever changes it makes
     * in-flight page and send results stale.
     */
    private var commentsFetchToken: Int
        get() = commentsFetchTokenState.intValue
        set(value) {
            commentsFetchTokenState.intValue = value
        }

    /**
     * Flips a comment's like state at once, then asks the server, and finally keeps the server's
     * answer or restores the values passed in.
     */
    private fun toggleCommentLikeAction(commentId: String, currentlyLiked: Boolean, currentLikes: Int) {
        // At most one like request per comment is in flight, because the id stays in
        // busyCommentIds from the optimistic write until the coroutine ends.
        if (busyCommentIds.contains(commentId)) return
        // Ids that isPersistedCommentId rejects get a failure toast and no request, and their
        // state is left untouched.
        if (!isPersistedCommentId(commentId)) {
            CustomToast.failure(context, "评论同步中，请稍后再试")
            return
        }

        // Optimistic update; the request result confirms or reverts it.
        val shouldLike = !currentlyLiked
        val delta = if (currentlyLiked) -1 else 1
        // The count is clamped at zero, so unliking with currentLikes 0 gives 0 - 1 = -1, which is
        // raised to 0.
        val optimisticLikes = (currentLikes + delta).coerceAtLeast(0)
        likedCommentIds = likedCommentIds + (commentId to shouldLike)
        commentLikeCounts = commentLikeCounts + (commentId to optimisticLikes)
        busyCommentIds = busyCommentIds + commentId

        scope.launch {
            runCatching {
                commentApi.toggleCommentLike(commentId)
            }.onSuccess { response ->
                val likeData = response.data
                // A call that completes but reports failure or carries no data is treated like a
                // thrown error and reverts to the original liked flag and count.
                if (!response.success || likeData == null) {
                    likedCommentIds = likedCommentIds + (commentId to currentlyLiked)
                    commentLikeCounts = commentLikeCounts + (commentId to currentLikes)
                    CustomToast.failure(context, response.displayMessage("当前评论不可点赞"))
                } else {
                    // The server's liked flag and count replace the optimistic guess, and a
                    // negative server count is shown as 0.
                    likedCommentIds = likedCommentIds + (commentId to likeData.liked)
                    commentLikeCounts = commentLikeCounts + (commentId to likeData.likeCount.coerceAtLeast(0))
                }
            }.onFailure { throwable ->
                likedCommentIds = likedCommentIds + (commentId to currentlyLiked)
                commentLikeCounts = commentLikeCounts + (commentId to currentLikes)
                CustomToast.failure(context, throwable.displayMessage("评论点赞失败"))
            }
            // runCatching catches whatever the request throws, so the busy mark is cleared after
            // both outcomes.
            busyCommentIds = busyCommentIds - commentId
        }
    }

    private fun loadMoreCommentsAction() {
        // Nothing happens without a target, while a page load is running, or after the server has
        // reported no further pages.
        if (targetId.isBlank() || targetType.isBlank() || isLoadingMoreComments || !commentHasMore) return

        // Set before launching, so a second call before the coroutine starts is already rejected.
        isLoadingMoreComments = true
        scope.launch {
            // The next page is computed from the page stored at launch time, so after page 1 loads
            // this requests page 2.
            val nextPage = commentPage + 1
            val token = commentsFetchToken
            runCatching {
                loadRemoteCommentsForManagedTarget(
                    targetId = targetId,
                    targetType = targetType,
                    page = nextPage,
                    highlightedCommentId = highlightCommentId,
                    context = context,
                    commentApi = commentApi
                )
            }.onSuccess { data ->
                if (token != commentsFetchToken) return@onSuccess
                // New items are appended after the ones already shown and are not checked for
                // duplicate ids.
                comments = comments + data.comments
                // A response without total or page keeps the old total and records the requested
                // page, e.g. 2.
                commentTotal = data.total ?: commentTotal
                commentPage = data.page ?: nextPage
                commentHasMore = data.hasMore
                // Map addition overwrites existing keys, so ids already present take the fresh
                // values from this page.
                likedCommentIds = likedCommentIds + data.comments.associate { it.id to (it.isLiked ?: false) }
                // Items with a negative like count add no entry, so any earlier count for that id
                // is kept.
                commentLikeCounts = commentLikeCounts + data.comments.mapNotNull { item ->
                    val count = item.likes.takeIf { it >= 0 } ?: return@mapNotNull null
                    item.id to count
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                CustomToast.failure(context, throwable.displayMessage("加载更多评论失败"))
            }
            // Reached after success, after a stale result is dropped, and after a reported
            // failure.
            isLoadingMoreComments = false
        }
    }

    /**
     * Sends the trimmed draft as a new comment or as a reply, shows the tree the submit returns,
     * and then reloads page 1 to line up with the server.
     */
    private fun sendCommentAction() {
        val trimmed = commentText.trim()
        // Whitespace-only drafts are rejected, and the text sent is the trimmed one.
        if (targetId.isBlank() || targetType.isBlank() || trimmed.isBlank() || isSendingComment) return

        isSendingComment = true
        scope.launch {
            val token = commentsFetchToken
            runCatching {
                commentRepliesState.submitRepliesToBackend(
                    postId = targetId,
                    text = trimmed,
                    context = context,
                    apiService = commentApi,
                    replyToCommentId = replyToCommentId,
                    targetType = targetType
                )
            }.onSuccess { tree ->
                if (token != commentsFetchToken) return@onSuccess
                // Only root comments go into the flat list, while like flags and counts are
                // recorded for roots and their direct replies alike.
                val rootComments = tree.map { it.comment }
                comments = rootComments
                likedCommentIds = likedCommentIds + tree.associate { commentNode ->
                    commentNode.comment.id to commentNode.comment.isLiked
                } + tree.flatMap { commentNode ->
                    commentNode.replies.map { reply -> reply.comment.id to reply.comment.isLiked }
                }
                commentLikeCounts = commentLikeCounts + tree.associate { commentNode ->
                    commentNode.comment.id to commentNode.comment.likes
                } + tree.flatMap { commentNode ->
                    commentNode.replies.map { reply -> reply.comment.id to reply.comment.likes }
                }
                // The total counts roots plus direct replies, e.g. 3 roots with 2 and 1 replies
                // give 3 + 3 = 6.
                commentTotal = rootComments.size + tree.sumOf { it.replies.size }
                commentPage = 1
                // Paging is disabled until the page-1 reload below reports whether more pages
                // exist.
                commentHasMore = false
                // The draft and the reply target are cleared only on success, so a failed send
                // keeps what the user typed.
                commentText = ""
                replyToCommentId = null
                replyToCommentName = null
                // commentTotal was just set, so the callback receives the computed total.
                onCommentCountUpdated(commentTotal ?: comments.size)
                CustomToast.success(context, "评论成功")

                // The inner runCatching swallows a failed reload, leaving the submitted tree on
                // screen without a second toast.
                runCatching {
                    loadRemoteCommentsForManagedTarget(
                        targetId = targetId,
                        targetType = targetType,
                        page = 1,
                        highlightedCommentId = highlightCommentId,
                        context = context,
                        commentApi = commentApi
                    )
                }.onSuccess { data ->
                    if (token != commentsFetchToken) return@onSuccess
                    // The reloaded first page replaces the list rather than extending it, and the
                    // page falls back to 1.
                    comments = data.comments
                    commentTotal = data.total ?: commentTotal
                    commentPage = data.page ?: 1
                    commentHasMore = data.hasMore
                    likedCommentIds = likedCommentIds + data.comments.associate { it.id to (it.isLiked ?: false) }
                    commentLikeCounts = commentLikeCounts + data.comments.mapNotNull { item ->
                        val count = item.likes.takeIf { it >= 0 } ?: return@mapNotNull null
                        item.id to count
                    }
                    // The count is reported again, because the server's total can differ from the
                    // locally computed one.
                    onCommentCountUpdated(commentTotal ?: data.comments.size)
                }
            }.onFailure { throwable ->
                CustomToast.failure(context, throwable.displayMessage("评论发送失败"))
            }
            // Cleared after success and after a failed submit, which re-enables sending and
            // closing.
            isSendingComment = false
        }
    }

    /**
     * Closing is refused while a send is in flight, and a pending reply target is discarded once
     * the sheet is dismissed.
     */
    private fun closeSheetAction() {
        if (isSendingComment) return
        onDismiss()
        replyToCommentId = null
        replyToCommentName = null
    }

    /**
     * Reads every state holder during composition, so any write from the actions recomposes the
     * sheet, and a null total falls back to the number of loaded comments.
     */
    @Composable
    operator fun invoke() {
        ContentCommentSheet(
            commentTotal = commentTotal ?: comments.size,
            comments = comments,
            isLoadingComments = isLoadingComments,
            isLoadingMoreComments = isLoadingMoreComments,
            hasMoreComments = commentHasMore,
            likedCommentIds = likedCommentIds,
            commentLikeCounts = commentLikeCounts,
            busyCommentIds = busyCommentIds,
            commentText = commentText,
            isSendingComment = isSendingComment,
            onCommentTextChange = { commentText = it },
            onClose = ::closeSheetAction,
            onToggleCommentLike = { commentId, currentlyLiked, currentLikes ->
                toggleCommentLikeAction(commentId, currentlyLiked, currentLikes)
            },
            onLoadMoreComments = ::loadMoreCommentsAction,
            onSendComment = ::sendCommentAction,
            replyToCommentName = replyToCommentName,
            onReply = { commentId, userName ->
                replyToCommentId = commentId
                replyToCommentName = userName
            },
            onClearReply = {
                replyToCommentId = null
                replyToCommentName = null
            },
            commentRepliesState = commentRepliesState,
            highlightCommentId = highlightCommentId,
            appearance = appearance
        )
    }
}

// Field names this sheet reads on comments.
private val CommentItem.id: String get() = comment_id
/**
 * Any value other than true, including null, counts as not liked.
 */
private val CommentItem.isLiked: Boolean get() = is_liked == true
private val CommentItem.likes: Int get() = like_count
