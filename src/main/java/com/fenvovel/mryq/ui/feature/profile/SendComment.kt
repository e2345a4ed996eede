/*
 * Posts a comment, or a reply when a reply target is set, through ContentApiService inside
 * safeApiCall, with isSendingComment set to true for the duration. On success it clears the input
 * and reply target, shows a toast, and reassigns the comment list, total and like maps from
 * buildCommentPostUiUpdate, whose result also goes to applyCommentPostUiUpdate for the reply
 * state. On failure it shows a toast and leaves every other state untouched.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.applyCommentPostUiUpdate
import com.fenvovel.mryq.ui.components.buildCommentPostUiUpdate
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun sendComment(
    context: Context,
    commentRepliesState: CommentRepliesState,
    content: String,
    isSendingComment: MutableState<Boolean>,
    replyToCommentId: MutableState<String?>,
    api: ContentApiService,
    commentContentType: String,
    courseId: String,
    commentText: MutableState<String>,
    replyToCommentName: MutableState<String?>,
    comments: MutableState<List<CommentItem>>,
    commentTotal: MutableState<Int>,
    likedCommentIds: MutableState<Map<String, Boolean>>,
    commentLikeCounts: MutableState<Map<String, Int>>
) {
    isSendingComment.value = true
    // A null, empty or whitespace-only target becomes null and the post goes out as top-level; "
    // 42 " becomes "42". This value also chooses the toast text and goes to the update builder.
    val replyToId = replyToCommentId.value?.trim()?.takeIf { it.isNotBlank() }
    when (
        val result = safeApiCall {
            api.sendComment(
                type = commentContentType,
                id = courseId,
                content = content,
                parentId = replyToId
            )
        }
    ) {
        is NetworkResult.Success -> {
            // Input is cleared only on success, so a failed send keeps the typed text for another
            // try.
            commentText.value = ""
            replyToCommentId.value = null
            replyToCommentName.value = null
            CustomToast.success(context, if (replyToId != null) "回复成功" else "评论成功")
            val update = buildCommentPostUiUpdate(
                currentComments = comments.value,
                currentTotal = commentTotal.value,
                currentLikedCommentIds = likedCommentIds.value,
                currentCommentLikeCounts = commentLikeCounts.value,
                extraReplies = commentRepliesState.extraReplies,
                response = result.data,
                fallbackContent = content,
                replyToId = replyToId
            )
            comments.value = update.comments
            commentTotal.value = update.commentTotal
            likedCommentIds.value = update.likedCommentIds
            commentLikeCounts.value = update.commentLikeCounts
            applyCommentPostUiUpdate(update, commentRepliesState)
        }

        is NetworkResult.Error -> {
            // A null exception message falls back to a fixed text.
            CustomToast.failure(context, result.exception.message ?: "评论失败，请稍后重试")
        }
    }
    isSendingComment.value = false
}
