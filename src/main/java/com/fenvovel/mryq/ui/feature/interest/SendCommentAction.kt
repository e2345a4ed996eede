/*
 * Posts a comment or a reply and, on success, rebuilds the caller's comment state from the
 * response. invoke turns the reply target into parentId and sends a PostCommentCall through
 * safeApiCall. buildCommentPostUiUpdate then derives new lists, totals and like maps from the
 * current values, which are written back before the reply changes are applied. The sending flag is
 * cleared after either outcome.
 */
package com.fenvovel.mryq.ui.feature.interest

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

internal class SendCommentAction(
    private val context: Context,
    private val commentRepliesState: CommentRepliesState,
    private val content: String,
    private val isSendingComment: MutableState<Boolean>,
    private val replyToCommentId: MutableState<String?>,
    private val api: ContentApiService,
    private val commentContentType: String,
    private val courseId: String,
    private val commentText: MutableState<String>,
    private val replyToCommentName: MutableState<String?>,
    private val comments: MutableState<List<CommentItem>>,
    private val commentTotal: MutableState<Int?>,
    private val likedCommentIds: MutableState<Map<String, Boolean>>,
    private val commentLikeCounts: MutableState<Map<String, Int>>,
    private val commentCount: MutableState<Int>,
) {
    suspend operator fun invoke() {
        isSendingComment.value = true
        // A blank or whitespace-only reply id becomes null, so for example "  " posts a top-level
        // comment instead of a reply.
        val parentId = replyToCommentId.value?.trim()?.ifBlank { null }
        val result = safeApiCall {
            PostCommentCall(
                api = api,
                commentContentType = commentContentType,
                courseId = courseId,
                content = content,
                parentId = parentId,
            ).invoke()
        }

        when (result) {
            is NetworkResult.Success -> {
                // The input and the reply target are cleared only on success, so after an error
                // the typed text stays for another try.
                commentText.value = ""
                replyToCommentId.value = null
                replyToCommentName.value = null
                CustomToast.success(context, if (parentId != null) "回复成功" else "评论成功")

                // This is computed from the values held before any of them are written below, so
                // every field in the update comes from one consistent snapshot.
                val updateResult = buildCommentPostUiUpdate(
                    comments = comments.value,
                    commentTotal = commentTotal.value,
                    likedCommentIds = likedCommentIds.value,
                    commentLikeCounts = commentLikeCounts.value,
                    extraReplies = commentRepliesState.extraReplies,
                    response = result.data,
                    content = content,
                    parentId = parentId,
                )

                comments.value = updateResult.comments
                commentTotal.value = updateResult.commentTotal
                likedCommentIds.value = updateResult.likedCommentIds
                commentLikeCounts.value = updateResult.commentLikeCounts
                applyCommentPostUiUpdate(updateResult, commentRepliesState)
                // The visible count is set to the same total that was just written to
                // commentTotal.
                commentCount.value = updateResult.commentTotal
            }
            is NetworkResult.Error -> {
                CustomToast.failure(context, result.exception.message ?: "评论失败，请稍后重试")
            }
        }
        // This runs last, after all state writes, for both the success and the error result.
        isSendingComment.value = false
    }
}
