/*
 * Posts a comment or a reply on one piece of content, then updates the Compose state that holds
 * the comment list. The endpoint is chosen from the active content type, and the call runs through
 * safeApiCall. On success the returned NetworkResult clears the input and the reply target and
 * rebuilds the list, total and like maps through buildCommentPostUiUpdate; on error it shows a
 * failure toast. In both cases the sending flag is cleared at the end.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.PostCommentBody
import com.fenvovel.mryq.api.content.PostCommentRequest
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommentRepliesState
import com.fenvovel.mryq.ui.components.applyCommentPostUiUpdate
import com.fenvovel.mryq.ui.components.buildCommentPostUiUpdate
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun sendVideoComment(
  context: Context,
  commentRepliesState: CommentRepliesState,
  content: String,
  commentCountById: SnapshotStateMap<String, Int>,
  targetId: String,
  replyToCommentIdState: MutableState<String?>,
  activeContentTypeState: State<String>,
  api: ContentApiService,
  commentTextState: MutableState<String>,
  replyToCommentNameState: MutableState<String?>,
  commentsState: MutableState<List<CommentItem>>,
  commentTotalState: MutableState<Int>,
  likedCommentIdsState: MutableState<Map<String, Boolean>>,
  commentLikeCountsState: MutableState<Map<String, Int>>,
  isSendingCommentState: MutableState<Boolean>
) {
  val rawReplyToId = replyToCommentIdState.value
  // A reply target that is null, empty or only whitespace becomes null, so a top-level comment is
  // sent; a target of "  c1 " is sent as "c1".
  val replyId = rawReplyToId?.trim()?.takeIf { it.isNotBlank() }
  val contentType = activeContentTypeState.value
  // "activity" and "topic" each have their own endpoint, and the four listed types share a
  // path-based one; any other type goes through the request-body form.
  val result = when (contentType) {
    "activity" ->
      safeApiCall {
        api.postActivityComment(
          targetId,
          PostCommentBody(content, replyId)
        )
      }
    "topic" ->
      safeApiCall {
        api.postTopicPostComment(
          targetId,
          PostCommentBody(content, replyId)
        )
      }
    "course", "article", "video", "sf_program" ->
      safeApiCall {
        // The content type is read from the state again when the call runs
        api.postCommentForContent(
          activeContentTypeState.value,
          targetId,
          PostCommentBody(content, replyId)
        )
      }
    else ->
      safeApiCall {
        api.postContentComment(
          PostCommentRequest(
            activeContentTypeState.value,
            targetId,
            content,
            replyId
          )
        )
      }
  }
  when (result) {
    is NetworkResult.Success -> {
      commentTextState.value = ""
      // The toast text depends on replyId, so a reply and a new comment show different messages.
      CustomToast.success(context, if (replyId != null) "回复成功" else "评论成功")
      // The reply target is cleared here, but the local replyId still carries it into the UI
      // update below.
      replyToCommentIdState.value = null
      replyToCommentNameState.value = null
      // All new values are built from the current snapshot before any state is written, and the
      // assignments that follow then apply them.
      val uiUpdate = buildCommentPostUiUpdate(
        commentsState.value,
        commentTotalState.value,
        likedCommentIdsState.value,
        commentLikeCountsState.value,
        commentRepliesState.extraReplies,
        result.data,
        content,
        replyId
      )
      commentsState.value = uiUpdate.comments
      commentTotalState.value = uiUpdate.commentTotal
      likedCommentIdsState.value = uiUpdate.likedCommentIds
      commentLikeCountsState.value = uiUpdate.commentLikeCounts
      applyCommentPostUiUpdate(uiUpdate, commentRepliesState)
      // Keeps the per-target count map equal to the new total under this targetId.
      commentCountById[targetId] = uiUpdate.commentTotal
    }
    is NetworkResult.Error ->
      CustomToast.failure(context, result.exception.message ?: "评论失败，请稍后重试")
  }
  // Runs after both branches, so the sending flag is cleared whether the post succeeded or failed.
  isSendingCommentState.value = false
}
