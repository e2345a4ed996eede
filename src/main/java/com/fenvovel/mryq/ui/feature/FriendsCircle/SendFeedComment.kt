/*
 * Posts a comment or reply on a feed target and then brings the shared Compose comment state in
 * line with the result. The target type is normalized first, and that type picks which endpoint
 * receives the post. On success, the server response is merged into the comment list, like maps
 * and reply state through the build/apply pair. If that merge asks for it, the first page is then
 * reloaded. The caller owns every MutableState passed in, and isSendingComment is cleared on both
 * the success and error branches.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.api.content.PostCommentRequest
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.applyCommentPostUiUpdate
import com.fenvovel.mryq.ui.components.buildCommentPostUiUpdate
import com.fenvovel.mryq.ui.components.collectCommentLikeState
import com.fenvovel.mryq.ui.feature.interest.model.FriendViewModel
import com.fenvovel.mryq.utils.CustomToast

/**
 * Runs as a suspend function, so the caller's coroutine scope decides where the state writes and
 * toasts happen.
 */
internal suspend fun sendFeedComment(
    targetType: String,
    context: Context,
    commentRepliesState: CommentRepliesState,
    content: String,
    viewModel: FriendViewModel,
    targetId: String,
    isSendingComment: MutableState<Boolean>,
    replyToCommentId: MutableState<String?>,
    commentApi: ContentApiService,
    commentText: MutableState<String>,
    replyToCommentName: MutableState<String?>,
    comments: MutableState<List<CommentItem>>,
    commentTotal: MutableState<Int?>,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>,
    commentSeedTotal: MutableState<Int>,
    commentPage: MutableState<Int>,
    commentHasMore: MutableState<Boolean>,
) {
        isSendingComment.value = true
        // A reply target of null, empty or only whitespace, such as "  ", becomes null, and the
        // post is then sent as a top-level comment.
        val parentCommentId = replyToCommentId.value?.trim()?.takeIf { it.isNotBlank() }
        val normalizedType = ContentRemoteRepository.normalizeCommentContentType(targetType)
        val sendResult = safeApiCall {
            // Topic and activity go through their own helpers. Four listed types post a
            // PostCommentBody to the per-type route. Any other type sends a PostCommentRequest
            // that carries the type itself.
            when (normalizedType) {
                "topic" -> postTopicComment(
                    commentApi = commentApi,
                    targetId = targetId,
                    content = content,
                    parentId = parentCommentId,
                )
                "activity" -> postActivityComment(
                    commentApi = commentApi,
                    targetId = targetId,
                    content = content,
                    parentId = parentCommentId,
                )
                "course", "article", "video", "sf_program" ->
                    commentApi.postCommentForContent(
                        contentType = normalizedType,
                        contentId = targetId,
                        body = PostCommentBody(
                            content = content,
                            parentCommentId = parentCommentId,
                        ),
                    )
                else -> commentApi.postContentComment(
                    PostCommentRequest(
                        contentType = normalizedType,
                        contentId = targetId,
                        content = content,
                        parentCommentId = parentCommentId,
                    ),
                )
            }
        }
        when (sendResult) {
            is NetworkResult.Success -> {
                // Input and reply target are cleared only on success, so after a failure the typed
                // text and reply target stay in place for a retry.
                commentText.value = ""
                replyToCommentId.value = null
                replyToCommentName.value = null
                CustomToast.success(
                    context = context,
                    message = if (parentCommentId != null) "回复成功" else "评论成功",
                )
                // The update is built from snapshots of the current state plus the server's create
                // response; none of the MutableStates change until the lines after it.
                val postUiUpdate = buildCommentPostUiUpdate(
                    currentComments = comments.value,
                    currentCommentTotal = commentTotal.value,
                    currentLikedCommentIds = likedCommentIds.value,
                    currentCommentLikeCounts = commentLikeCounts.value,
                    currentExtraReplies = commentRepliesState.extraReplies,
                    createResponse = sendResult.data,
                    submittedContent = content,
                    parentCommentId = parentCommentId,
                )
                comments.value = postUiUpdate.comments
                // The total is counted from the seed when no loaded total exists and rises by one
                // for replies too. For example, with a null total and seed 5, the new total is 6.
                val nextCommentTotal = (commentTotal.value ?: commentSeedTotal.value) + 1
                commentTotal.value = nextCommentTotal
                // Sends the same new total to the view model under targetId, so the feed item's
                // count matches the open comment sheet.
                viewModel.syncFeedCommentCount(contentId = targetId, count = nextCommentTotal)
                likedCommentIds.value = postUiUpdate.likedCommentIds
                commentLikeCounts.value = postUiUpdate.commentLikeCounts
                applyCommentPostUiUpdate(postUiUpdate, commentRepliesState)
                // The refresh branches differ from the send branches: activity, article and video
                // all fall into the general else route here.
                if (postUiUpdate.needsCommentListRefresh) {
                    val refreshResult = safeApiCall {
                        // Branches on normalizedType, the same type the send above used.
                        when (normalizedType) {
                            "topic" -> refreshTopicComments(
                                commentApi = commentApi,
                                targetId = targetId,
                            )
                            "course", "sf_program" -> refreshCommentsForContent(
                                commentApi = commentApi,
                                targetType = normalizedType,
                                targetId = targetId,
                            )
                            else -> refreshContentComments(
                                commentApi = commentApi,
                                targetType = normalizedType,
                                targetId = targetId,
                            )
                        }
                    }
                    // If the refresh fails, the locally merged update from above stays as it is.
                    when (refreshResult) {
                        is NetworkResult.Success -> {
                            // A null payload is treated as an empty list.
                            val newComments = refreshResult.data?.list ?: emptyList()
                            comments.value = newComments
                            commentPage.value = 1
                            // More pages are assumed when at least 20 comments came back; 20 gives
                            // true and 19 gives false.
                            commentHasMore.value = newComments.size >= 20
                            val (newLiked, newCounts) = collectCommentLikeState(newComments)
                            likedCommentIds.value = newLiked
                            commentLikeCounts.value = newCounts
                            // Expanded reply state is cleared because the reloaded list replaces
                            // the list those replies were merged into.
                            commentRepliesState.clear()
                        }
                        is NetworkResult.Error -> Unit
                    }
                }
                isSendingComment.value = false
            }
            is NetworkResult.Error -> {
                // Shows the exception's message, or a fixed fallback when that message is null.
                CustomToast.failure(
                    context = context,
                    message = sendResult.exception.message ?: "评论失败，请稍后重试",
                )
                isSendingComment.value = false
            }
        }
}
