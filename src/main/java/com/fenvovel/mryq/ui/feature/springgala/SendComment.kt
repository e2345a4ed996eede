/*
 * Posts a comment or reply for a program item and folds the server response into the caller's
 * Compose comment state. The reply target in replyToCommentId goes into the request body. On
 * success, the input and reply target are reset and a toast is shown. buildCommentPostUiUpdate
 * then computes the new list, total and like maps from the current values, and these are written
 * back before the same result is applied to the replies state. Errors only show a toast, and
 * isSendingComment is raised for the whole call.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.applyCommentPostUiUpdate
import com.fenvovel.mryq.ui.components.buildCommentPostUiUpdate
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun sendComment(
    context: Context,
    commentRepliesState: com.fenvovel.mryq.ui.components.CommentRepliesState,
    content: String,
    commentCountById: SnapshotStateMap<String, Int>,
    item: ProgramItem,
    isSendingComment: androidx.compose.runtime.MutableState<Boolean>,
    api: ContentApiService,
    commentContentType: String,
    replyToCommentId: androidx.compose.runtime.MutableState<String?>,
    commentText: androidx.compose.runtime.MutableState<String>,
    replyToCommentName: androidx.compose.runtime.MutableState<String?>,
    comments: androidx.compose.runtime.MutableState<List<CommentItem>>,
    commentTotal: androidx.compose.runtime.MutableState<Int?>,
    likedCommentIds: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
    commentLikeCounts: androidx.compose.runtime.MutableState<Map<String, Int>>
) {
    isSendingComment.value = true
    when (
        val postR = safeApiCall {
            api.postCommentForContent(
                contentType = commentContentType,
                contentId = item.id,
                body = PostCommentBody(content, replyToCommentId = replyToCommentId.value)
            )
        }
    ) {
        is NetworkResult.Success -> {
            // Clearing the input is safe here because the update below uses the content parameter,
            // not commentText.
            commentText.value = ""
            // This must be read before the next line clears the field. The body sent the raw
            // value, but locally whitespace is trimmed and blank means no reply: for example, " "
            // becomes null, giving the comment toast and a top-level update.
            val replyTargetId = replyToCommentId.value?.trim()?.takeIf { it.isNotBlank() }
            replyToCommentId.value = null
            replyToCommentName.value = null
            CustomToast.success(context, if (replyTargetId != null) "回复成功" else "评论成功")
            // 更新本地评论缓存
            val applied = buildCommentPostUiUpdate(
                currentComments = comments.value,
                currentTotal = commentTotal.value,
                currentLikedMap = likedCommentIds.value,
                currentLikeCountMap = commentLikeCounts.value,
                existingReplies = commentRepliesState.extraReplies,
                response = postR.data,
                content = content,
                replyToCommentId = replyTargetId
            )
            comments.value = applied.comments
            commentTotal.value = applied.commentTotal
            // The per-id count map is set to the same total, so its entry for this item matches
            // commentTotal.
            commentCountById[item.id] = applied.commentTotal
            likedCommentIds.value = applied.likedCommentIds
            commentLikeCounts.value = applied.commentLikeCounts
            // This runs after the fields above are written, and it receives the same computed
            // result for the replies state.
            applyCommentPostUiUpdate(applied, commentRepliesState)
        }
        is NetworkResult.Error -> CustomToast.failure(context, postR.exception.message ?: "评论失败，请稍后重试")
    }
    // The flag is reset after both success and error.
    isSendingComment.value = false
}
