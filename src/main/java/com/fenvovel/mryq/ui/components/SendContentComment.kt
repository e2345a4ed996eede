/*
 * Posts a comment or reply to a content target, then brings the Compose UI state in line with the
 * result. sendContentComment chooses a request builder by the normalized target type and runs it
 * through safeApiCall. On success it bumps the fetch token, clears the draft and the reply target,
 * and merges the posted comment into local state through buildCommentPostUiUpdate. It reloads page
 * one only when that update asks for it. The private builders each return a suspend lambda, and
 * safeApiCall invokes it.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.ApiResponse
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.CustomToast

suspend fun sendContentComment(
    targetType: String,
    context: Context,
    commentApi: ContentApiService,
    commentsFetchTokenState: MutableIntState,
    isSendingCommentState: MutableState<Boolean>,
    replyToCommentIdState: MutableState<String?>,
    replyToCommentNameState: MutableState<String?>,
    commentTextState: MutableState<String>,
    targetId: String,
    commentsState: MutableState<List<CommentItem>>,
    commentTotalState: MutableState<Int>,
    likedCommentIdsState: MutableState<Map<String, Boolean>>,
    commentLikeCountsState: MutableState<Map<String, Int>>,
    commentRepliesState: CommentRepliesState,
    highlightCommentId: String?,
    commentHasMoreState: MutableState<Boolean>,
    commentPageState: MutableState<Int>,
    content: String,
    onCommentCountUpdated: ((Int) -> Unit)?
) {
    try {
        // A missing, empty or whitespace-only reply id makes this a top-level comment: "  " trims
        // to "", which becomes null, so the toast reads 评论成功 and no parent id is sent.
        val parentId = replyToCommentIdState.value?.trim()?.takeIf { it.isNotBlank() }
        val normalizedTargetType = ContentRemoteRepository.normalizeCommentContentType(targetType)
        // Branches match the normalized type, while fetchComments below is given the raw
        // targetType. Any type not listed falls to the generic builder, which carries the type
        // along.
        val posted = when (normalizedTargetType) {
            "article", "video", "course", "sf_program" -> safeApiCall(
                sendCommentByType(
                    commentApi,
                    normalizedTargetType,
                    targetId,
                    content,
                    parentId
                )
            )

            "activity" -> safeApiCall(sendCommentActivity(commentApi, targetId, content, parentId))
            "topic" -> safeApiCall(sendCommentTopic(commentApi, targetId, content, parentId))
            else -> safeApiCall(
                sendCommentFallback(
                    commentApi,
                    normalizedTargetType,
                    targetId,
                    content,
                    parentId
                )
            )
        }
        when (posted) {
            is NetworkResult.Success -> {
                // Because the token is raised first, the reload below carries a higher token than
                // any fetch started before this post; with a token of 3, the reload runs with 4.
                val refreshFetchToken = commentsFetchTokenState.intValue + 1
                commentsFetchTokenState.intValue = refreshFetchToken

                // The draft and the reply target are cleared only on success, so a failed post
                // leaves them in place for another try.
                commentTextState.value = ""
                replyToCommentIdState.value = null
                replyToCommentNameState.value = null
                CustomToast.success(context, if (parentId != null) "回复成功" else "评论成功")
                // The merge is built from snapshots of the current state values together with the
                // server's returned item, and only then written back.
                val commentPostUiUpdate = buildCommentPostUiUpdate(
                    currentComments = commentsState.value,
                    currentCommentTotal = commentTotalState.value,
                    currentLikedCommentIds = likedCommentIdsState.value,
                    currentCommentLikeCounts = commentLikeCountsState.value,
                    currentExtraReplies = commentRepliesState.extraReplies,
                    postedComment = posted.data,
                    commentContent = content,
                    parentCommentId = parentId
                )
                // These four writes copy the merged results into state; the reply cache is updated
                // separately by applyCommentPostUiUpdate.
                commentsState.value = commentPostUiUpdate.comments
                commentTotalState.value = commentPostUiUpdate.commentTotal
                likedCommentIdsState.value = commentPostUiUpdate.likedCommentIds
                commentLikeCountsState.value = commentPostUiUpdate.commentLikeCounts
                applyCommentPostUiUpdate(commentPostUiUpdate, commentRepliesState)
                // The callback gets the locally computed total, before any reload, so it fires
                // even when no refetch follows.
                onCommentCountUpdated?.invoke(commentPostUiUpdate.commentTotal)
                // When the local merge is enough, returning here skips the network reload, and the
                // finally block still resets the sending flag.
                if (!commentPostUiUpdate.needsCommentListRefresh) {
                    return
                }
                // Cached replies are dropped before the list is reloaded from page 1 with loadMore
                // false.
                commentRepliesState.clear()

                // 重新拉取第一页评论
                fetchComments(
                    targetId = targetId,
                    targetType = targetType,
                    highlightCommentId = highlightCommentId,
                    context = context,
                    commentApi = commentApi,
                    commentsFetchTokenState = commentsFetchTokenState,
                    commentsState = commentsState,
                    commentHasMoreState = commentHasMoreState,
                    commentPageState = commentPageState,
                    commentTotalState = commentTotalState,
                    likedCommentIdsState = likedCommentIdsState,
                    commentLikeCountsState = commentLikeCountsState,
                    pageNo = 1,
                    loadMore = false,
                    fetchToken = commentsFetchTokenState.intValue
                )
            }

            is NetworkResult.Error -> {
                // When the error carries no message, the toast shows the generic retry text.
                CustomToast.failure(context, posted.exception.message ?: "评论失败，请稍后重试")
            }
        }
    } finally {
        // Runs on every exit: success, the early return, the error branch, and any thrown
        // exception.
        isSendingCommentState.value = false
    }
}

// Each request for safeApiCall, by endpoint: typed content, activity, topic post, or the generic
// endpoint with the target in the body.
private fun sendCommentByType(
    commentApi: ContentApiService,
    normalizedType: String,
    targetId: String,
    content: String,
    parentId: String?,
): suspend () -> ApiResponse<CommentItem> = { postContentCommentForType(commentApi, normalizedType, targetId, content, parentId) }

private fun sendCommentActivity(
    commentApi: ContentApiService,
    activityId: String,
    content: String,
    parentId: String?,
): suspend () -> ApiResponse<CommentItem> = { postActivityComment(commentApi, activityId, content, parentId) }

private fun sendCommentTopic(
    commentApi: ContentApiService,
    topicPostId: String,
    content: String,
    parentId: String?,
): suspend () -> ApiResponse<CommentItem> = { postTopicComment(commentApi, topicPostId, content, parentId) }

/**
 * This builder gets whatever normalized type matched no named branch, so an unrecognized type
 * still produces a request rather than being rejected here.
 */
private fun sendCommentFallback(
    commentApi: ContentApiService,
    targetType: String,
    targetId: String,
    content: String,
    parentId: String?,
): suspend () -> ApiResponse<CommentItem> = { postContentComment(commentApi, targetType, targetId, content, parentId) }
