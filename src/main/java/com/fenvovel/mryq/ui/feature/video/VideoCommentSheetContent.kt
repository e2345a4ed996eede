/*
 * Shows the comment sheet for a video by handing caller-owned state to CommunityGalaCommentSheet
 * and wiring its callbacks back into that state. A like tap updates the flag and count at once,
 * marks the comment busy, then calls toggleHomeCommentLike in scope and either confirms or
 * restores the old values. Loading more fetches the next page, merges it by id and updates paging,
 * the total and the per-content count map. Submitting posts a comment or reply, puts it at the top
 * and raises the totals. The busy set, isLoadingMoreComments and isSendingComment block repeat
 * taps until each request's also block clears them.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.feature.springgala.CommunityGalaCommentSheet
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every value read or written lives in the passed MutableStates and
 * map, so the caller owns their lifetime and sees every change.
 */
@Composable
internal fun VideoCommentSheetContent(
    commentTargetIdState: MutableState<String?>,
    commentCountById: SnapshotStateMap<String, Int>,
    commentsState: MutableState<List<CommentItem>>,
    isLoadingCommentsState: MutableState<Boolean>,
    isLoadingMoreCommentsState: MutableState<Boolean>,
    commentHasMoreState: MutableState<Boolean>,
    commentTotalState: MutableState<Int?>,
    commentTextState: MutableState<String>,
    isSendingCommentState: MutableState<Boolean>,
    replyToCommentIdState: MutableState<String?>,
    replyToCommentNameState: MutableState<String?>,
    commentLikeCountsState: MutableState<Map<String, Int>>,
    likedCommentIdsState: MutableState<Map<String, Boolean>>,
    busyCommentIdsState: MutableState<Set<String>>,
    commentRepliesState: CommentRepliesState,
    highlightCommentId: String?,
    api: ContentApiService,
    context: Context,
    activeContentType: () -> String,
    commentPageState: MutableState<Int>,
    showCommentSheetState: MutableState<Boolean>,
    showShareSheetState: MutableState<Boolean>,
    scope: CoroutineScope
) {
    // Reads go through the states so callbacks and coroutines always see current values
    val commentTargetId by commentTargetIdState
    var comments by commentsState
    val isLoadingComments by isLoadingCommentsState
    var isLoadingMoreComments by isLoadingMoreCommentsState
    var commentHasMore by commentHasMoreState
    var commentTotal by commentTotalState
    var commentText by commentTextState
    var isSendingComment by isSendingCommentState
    var replyToCommentId by replyToCommentIdState
    var replyToCommentName by replyToCommentNameState
    var commentLikeCounts by commentLikeCountsState
    var likedCommentIds by likedCommentIdsState
    var busyCommentIds by busyCommentIdsState
    var commentPage by commentPageState
    var showCommentSheet by showCommentSheetState
    var showShareSheet by showShareSheetState

    // A known server total wins over the list size; with the total null and 7 comments loaded, the
    // sheet shows 7.
    val commentCount = commentTotal ?: comments.size

    CommunityGalaCommentSheet(
        commentCount = commentCount,
        comments = comments,
        isLoading = isLoadingComments,
        isLoadingMore = isLoadingMoreComments,
        hasMore = commentHasMore,
        likedCommentIds = likedCommentIds,
        commentLikeCounts = commentLikeCounts,
        busyCommentIds = busyCommentIds,
        replyToName = replyToCommentName,
        commentText = commentText,
        isSending = isSendingComment,
        onCommentTextChange = { commentText = it },
        onDismiss = { if (!isSendingComment) showCommentSheet = false },
        onShare = { showShareSheet = true },
        onReply = { commentId, name ->
            if (commentId.isNotBlank()) {
                // Blank ids are ignored, so a reply never points at an empty parent; this id is
                // sent as parentCommentId on submit.
                replyToCommentId = commentId
                replyToCommentName = name
            }
        },
        onCancelReply = {
            replyToCommentId = null
            replyToCommentName = null
        },
        onLikeComment = { commentId, isLiked, likeCount ->
            if (commentId in busyCommentIds) return@CommunityGalaCommentSheet

            // Show the toggled state right away; the request below confirms or reverts it
            val targetLiked = !isLiked
            val optimisticCount = (likeCount + if (targetLiked) 1 else -1).coerceAtLeast(0)
            likedCommentIds = likedCommentIds + (commentId to targetLiked)
            commentLikeCounts = commentLikeCounts + (commentId to optimisticCount)
            busyCommentIds = busyCommentIds + commentId
            scope.launch {
                // runCatching routes both network exceptions and the error() calls below to
                // onFailure, and also runs either way.
                runCatching {
                    val response = api.toggleHomeCommentLike(commentId)
                    if (!response.isSuccessful || response.body()?.code != 0) {
                        error("评论点赞失败")
                    }
                    // When the body carries no liked flag, the requested state is assumed.
                    val serverLiked = response.body()?.data?.liked ?: targetLiked
                    likedCommentIds = likedCommentIds + (commentId to serverLiked)
                    commentLikeCounts =
                        commentLikeCounts + (
                            commentId to (
                                if (serverLiked == targetLiked) {
                                    // The server agrees, so the optimistic count stays; likeCount
                                    // 5 toggled to liked shows 6.
                                    optimisticCount
                                } else {
                                    // The server reports the other state, so the count goes back
                                    // to the value from before the tap.
                                    likeCount.coerceAtLeast(0)
                                }
                                )
                            )
                }.onFailure {
                    // Any failure restores the flag and count that the sheet passed in.
                    likedCommentIds = likedCommentIds + (commentId to isLiked)
                    commentLikeCounts = commentLikeCounts + (commentId to likeCount.coerceAtLeast(0))
                    CustomToast.error(context, it.message ?: "评论点赞失败")
                }.also {
                    // Cleared after success or failure, so the comment can be toggled again.
                    busyCommentIds = busyCommentIds - commentId
                }
            }
        },
        onLoadMore = {
            val contentId = commentTargetId?.trim() ?: ""
            if (contentId.isBlank() || contentId == "single" || isLoadingMoreComments || !commentHasMore) {
                // Returns for a blank or "single" id, a load already running, or no further pages.
                // The flag is set before launch, so a second trigger cannot start a parallel
                // request.
                return@CommunityGalaCommentSheet
            }

            isLoadingMoreComments = true
            val nextPage = commentPage + 1
            scope.launch {
                runCatching {
                    val response = fetchVideoPageComments(
                        api = api,
                        contentType = activeContentType(),
                        contentId = contentId,
                        page = nextPage
                    )
                    // Success needs code 0, non-null data and an HTTP success; otherwise the
                    // server's message, if any, becomes the error.
                    val page = response.body()?.code == 0 &&
                        response.body()?.data != null &&
                        response.isSuccessful
                    if (!page) {
                        error(response.body()?.message ?: "加载更多评论失败")
                    }
                    val data = response.body()?.data ?: error("加载更多评论失败")
                    // New items go after the loaded ones, and distinctBy keeps the first row for
                    // each id, so pages that overlap add no duplicates.
                    val merged = (comments + data.items.map { it.toCommentItem() }).distinctBy { it.id }
                    comments = merged
                    // Passes the raw page items and setters for both like maps to
                    // mergeCommentLikeState.
                    mergeCommentLikeState(
                        items = data.items,
                        setLikedCommentIds = { likedCommentIds = it },
                        setCommentLikeCounts = { commentLikeCounts = it }
                    )
                    commentHasMore = data.hasMore
                    // A page number of 0 or less from the server is ignored; if page 3 was
                    // requested and 0 comes back, commentPage becomes 3.
                    commentPage = data.page.takeIf { it > 0 } ?: nextPage
                    // Takes the server total first, then the previous total, then the merged
                    // count.
                    commentTotal = data.total ?: commentTotal ?: merged.size
                    // Writes the same total into the shared map keyed by content id.
                    commentCountById[contentId] = data.total ?: commentTotal ?: merged.size
                }.onFailure {
                    CustomToast.error(context, it.message ?: "加载更多评论失败")
                }.also {
                    isLoadingMoreComments = false
                }
            }
        },
        onSubmit = {
            val contentId = commentTargetId?.trim() ?: ""
            val message = commentText.trim()
            if (contentId.isBlank() || contentId == "single") return@CommunityGalaCommentSheet
            if (message.isBlank()) {
                // Blank text shows a toast and sends nothing, while a missing or "single" target
                // returns silently before this point.
                CustomToast.info(context, "请输入评论内容")
                return@CommunityGalaCommentSheet
            }
            if (isSendingComment) return@CommunityGalaCommentSheet

            isSendingComment = true
            scope.launch {
                // The parent id is read when the coroutine runs, so a reply started before sending
                // goes with the request.
                runCatching {
                    val response = api.createVideoComment(
                        contentId = contentId,
                        body = VideoCommentCreateRequest(
                            content = message,
                            parentCommentId = replyToCommentId
                        ),
                        contentType = activeContentType()
                    )
                    if (!response.isSuccessful || response.body()?.code != 0) {
                        error(response.body()?.message ?: "发表评论失败")
                    }
                    val created = response.body()?.data ?: error("发表评论失败")
                    // The snapshots are taken before the list is replaced, so the new totals build
                    // on the state before the insert.
                    val previousComments = comments
                    val previousTotal = commentTotal
                    commentText = ""
                    replyToCommentId = null
                    replyToCommentName = null
                    // The created comment goes at the top, whether it is a top-level comment or a
                    // reply.
                    comments = listOf(created.toCommentItem()) + previousComments
                    commentLikeCounts = commentLikeCounts + (created.id to (created.likeCount ?: 0))
                    likedCommentIds = likedCommentIds + (created.id to (created.liked == true))
                    // With the previous total null and 4 comments loaded, the total becomes 5.
                    commentTotal = (previousTotal ?: previousComments.size) + 1
                    // The map count prefers the previous total, then the existing map entry, then
                    // the list size, plus one.
                    commentCountById[contentId] = (
                        previousTotal ?: commentCountById[contentId] ?: previousComments.size
                        ) + 1
                    // Marks this content's comments in the shared replies state, and for a reply
                    // loads the parent's replies again.
                    commentRepliesState.markCommentsDirty(contentId)
                    if (created.parentCommentId != null) {
                        commentRepliesState.loadReplies(created.parentCommentId)
                    }
                }.onFailure { error ->
                    CustomToast.error(context, error.message ?: "发表评论失败")
                }.also {
                    // Cleared in every outcome, so sending works again after a failure.
                    isSendingComment = false
                }
            }
        },
        repliesState = commentRepliesState,
        highlightCommentId = highlightCommentId
    )
}
