/*
 * Posts a comment or a reply for one target, then brings the caller's Compose comment state in
 * line with the server's answer. The normalized target type picks the endpoint. A success result
 * clears the composer, merges the response into the comment list, total, like maps and extra
 * replies, and pushes the new total to the view model. An error result only shows a toast. The
 * sending flag brackets the whole call.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.api.content.PostCommentRequest
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.applyCommentPostUiUpdate
import com.fenvovel.mryq.ui.components.buildCommentPostUiUpdate
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun submitSpaceComment(
    targetType: String,
    context: Context,
    commentRepliesState: CommentRepliesState,
    content: String,
    spaceViewModel: SpaceViewModel,
    targetId: String,
    isSendingCommentState: MutableState<Boolean>,
    replyToCommentIdState: MutableState<String?>,
    commentApi: ContentApiService,
    commentTextState: MutableState<String>,
    replyToCommentNameState: MutableState<String?>,
    commentsState: MutableState<List<CommentItem>>,
    commentTotalState: MutableState<Int>,
    likedCommentIdsState: MutableState<Map<String, Boolean>>,
    commentLikeCountsState: MutableState<Map<String, Int>>
) {
    // Set before the request and cleared at the end of the function, so the UI can block a second
    // submit while this one is in flight.
    isSendingCommentState.value = true
    // A blank reply target means a top-level comment
    val replyId = replyToCommentIdState.value?.trim()?.takeIf { it.isNotBlank() }
    // The types "topic" and "activity" have their own endpoints, which take the id in the path.
    // Any other type goes through the generic endpoint, which carries the normalized type in its
    // body.
    val normalizedType = ContentRemoteRepository.normalizeCommentContentType(targetType)

    val result = when (normalizedType) {
        "topic" -> safeApiCall {
            commentApi.postTopicComment(targetId, PostCommentBody(content, replyId))
        }
        "activity" -> safeApiCall {
            commentApi.postActivityComment(targetId, PostCommentBody(content, replyId))
        }

        else -> safeApiCall {
            commentApi.postContentComment(
                PostCommentRequest(
                    targetType = normalizedType,
                    targetId = targetId,
                    content = content,
                    parentId = replyId
                )
            )
        }
    }

    when (result) {
        is NetworkResult.Success -> {
            // The composer is cleared only on success, so after an error the typed text and the
            // reply target remain for a retry.
            commentTextState.value = ""
            replyToCommentIdState.value = null
            replyToCommentNameState.value = null
            // replyId was captured before the reply state was cleared, so the toast still tells a
            // reply from a top-level comment.
            CustomToast.success(context, if (replyId != null) "回复成功" else "评论成功")
            // Works from snapshots of the current state values. When parentId is non-null, the new
            // comment is treated as a reply to that comment rather than a new top-level entry.
            val postUiUpdate = buildCommentPostUiUpdate(
                comments = commentsState.value,
                commentTotal = commentTotalState.value,
                likedCommentIds = likedCommentIdsState.value,
                commentLikeCounts = commentLikeCountsState.value,
                commentExtraReplies = commentRepliesState.extraReplies,
                response = result.data,
                content = content,
                parentId = replyId
            )
            commentsState.value = postUiUpdate.comments
            commentTotalState.value = postUiUpdate.commentTotal
            likedCommentIdsState.value = postUiUpdate.likedCommentIds
            commentLikeCountsState.value = postUiUpdate.commentLikeCounts
            // Runs after the plain state fields are assigned, applying the same update to the
            // separately held replies state.
            applyCommentPostUiUpdate(
                update = postUiUpdate,
                repliesState = commentRepliesState
            )
            // Passes the raw targetType, not the normalized one, together with the total from the
            // merged update.
            spaceViewModel.updateCommentCount(targetType, targetId, postUiUpdate.commentTotal)
        }
        is NetworkResult.Error -> {
            // Falls back to a fixed message when the exception carries none.
            CustomToast.failure(context, result.exception.message ?: "评论失败，请稍后重试")
        }
    }

    isSendingCommentState.value = false
}
