/*
 * Turns a set of shared Compose state holders into a CommunityGalaCommentSheet and routes its user
 * events back into that state. Each call to invoke reads the current values, so the sheet redraws
 * from whatever the holders contain. Quick changes such as text edits, reply targets and dismissal
 * are written directly. Likes, paging and sending are launched on the given scope, which passes
 * the same holders to toggleCommentLike, loadMoreComments and sendComment. Those functions
 * therefore act on state the sheet is already showing.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the [CommunityGalaCommentSheet] composable content for the spring gala page.
 * Wires up all state reads/writes and callbacks (load more, like, reply, submit) as closures.
 */
internal class CommentSheetContent(
    private val commentText: MutableState<String>,
    private val isSendingComment: MutableState<Boolean>,
    private val showCommentSheet: MutableState<Boolean>,
    private val showShareSheet: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ContentApiService,
    private val ctx: Context,
    private val commentRepliesState: CommentRepliesState,
    private val highlightCommentId: String,
    private val commentTotal: MutableState<Int?>,
    private val comments: MutableState<List<CommentItem>>,
    private val isLoadingComments: MutableState<Boolean>,
    private val isLoadingMoreComments: MutableState<Boolean>,
    private val commentHasMore: MutableState<Boolean>,
    private val likedCommentIds: MutableState<Map<String, Boolean>>,
    private val commentLikeCounts: MutableState<Map<String, Int>>,
    private val busyCommentIds: MutableState<Set<String>>,
    private val replyToCommentName: MutableState<String?>,
    private val replyToCommentId: MutableState<String?>,
    private val activeProgram: State<ProgramItem?>,
    private val commentPage: MutableState<Int>,
    private val commentContentType: String,
    private val commentCountById: SnapshotStateMap<String, Int>
) {
    /**
     * This is called like a composable, as content(). It must run inside composition because it
     * reads every holder's value there.
     */
    @Composable
    operator fun invoke() {
        // The count prefers the server total and falls back to the number of comments loaded. For
        // example, a null total with 12 loaded comments shows 12.
        CommunityGalaCommentSheet(
            commentCount = commentTotal.value ?: comments.value.size,
            comments = comments.value,
            isLoading = isLoadingComments.value,
            isLoadingMore = isLoadingMoreComments.value,
            hasMore = commentHasMore.value,
            likedCommentIds = likedCommentIds.value,
            commentLikeCounts = commentLikeCounts.value,
            busyCommentIds = busyCommentIds.value,
            replyToName = replyToCommentName.value,
            commentText = commentText.value,
            isSending = isSendingComment.value,
            onCommentTextChange = { commentText.value = it },
            onDismiss = { if (!isSendingComment.value) showCommentSheet.value = false },
            onShare = { showShareSheet.value = true },
            onReply = { commentId, commentName ->
                if (commentId.isNotBlank()) {
                    // A blank id is ignored, so the earlier reply target, if any, stays in place.
                    replyToCommentId.value = commentId
                    replyToCommentName.value = commentName
                }
            },
            onCancelReply = {
                replyToCommentId.value = null
                replyToCommentName.value = null
            },
            onLikeComment = { commentId, isLiked, likeCount ->
                if (commentId in busyCommentIds.value) return@CommunityGalaCommentSheet
                val nextLiked = !isLiked
                val nextLikeCount = (likeCount + if (isLiked) -1 else 1).coerceAtLeast(0)
                likedCommentIds.value = likedCommentIds.value + (commentId to nextLiked)
                commentLikeCounts.value = commentLikeCounts.value + (commentId to nextLikeCount)
                busyCommentIds.value = busyCommentIds.value + commentId
                scope.launch {
                    // The like has already been shown optimistically: the liked flag and count are
                    // flipped and the id is marked busy. While it stays busy, repeat taps return
                    // early. Both the original values (isLiked, likeCount) and nextLiked are
                    // passed, together with the same holders. The count never goes below zero:
                    // liked with a count of 0 stays at 0, and unliked with 4 becomes 5.
                    toggleCommentLike(
                        commentId, isLiked, likeCount, ctx,
                        api,
                        nextLiked,
                        likedCommentIds,
                        commentLikeCounts,
                        busyCommentIds
                    )
                }
            },
            onLoadMore = {
                val currentProgram = activeProgram.value ?: return@CommunityGalaCommentSheet
                if (isLoadingMoreComments.value || !commentHasMore.value) return@CommunityGalaCommentSheet
                scope.launch {
                    // The active program is read before launching, so the page loads for the
                    // program that was active at the time of the tap. Nothing happens if no
                    // program is active, if a load-more is already in progress, or if the server
                    // has reported no further pages.
                    loadMoreComments(
                        context = ctx,
                        isLoadingMoreComments = isLoadingMoreComments,
                        commentPage = commentPage,
                        api = api,
                        commentContentType = commentContentType,
                        item = currentProgram,
                        comments = comments,
                        commentHasMore = commentHasMore,
                        commentTotal = commentTotal,
                        likedCommentIds = likedCommentIds,
                        commentLikeCounts = commentLikeCounts
                    )
                }
            },
            onSubmit = {
                val currentProgram = activeProgram.value ?: return@CommunityGalaCommentSheet
                val trimmed = commentText.value.trim()
                if (trimmed.isBlank()) {
                    // Text that is blank after trimming, such as only spaces, shows an info toast
                    // and sends nothing.
                    CustomToast.info(ctx, "请输入评论内容")
                    return@CommunityGalaCommentSheet
                }
                scope.launch {
                    // Only the trimmed text is sent. The reply target, the text field, the comment
                    // list, the totals and the per-id count map are all passed in. This lets
                    // sendComment attach the comment as a reply when a reply id is set, and update
                    // what the sheet shows.
                    sendComment(
                        context = ctx,
                        commentRepliesState = commentRepliesState,
                        content = trimmed,
                        commentCountById = commentCountById,
                        item = currentProgram,
                        isSendingComment = isSendingComment,
                        api = api,
                        commentContentType = commentContentType,
                        replyToCommentId = replyToCommentId,
                        commentText = commentText,
                        replyToCommentName = replyToCommentName,
                        comments = comments,
                        commentTotal = commentTotal,
                        likedCommentIds = likedCommentIds,
                        commentLikeCounts = commentLikeCounts
                    )
                }
            },
            repliesState = commentRepliesState,
            highlightCommentId = highlightCommentId
        )
    }
}
