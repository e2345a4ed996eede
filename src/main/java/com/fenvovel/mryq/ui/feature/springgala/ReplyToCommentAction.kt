/*
 * Opens the comment input with a reply target by writing the target id and display name into
 * shared Compose state.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.model.CommentItem

class ReplyToCommentAction(
    private val commentId: String,
    private val comment: CommentItem,
    private val replyToCommentId: MutableState<String?>,
    private val replyToCommentName: MutableState<String?>,
    private val showCommentInput: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        replyToCommentId.value = commentId
        // Shows nickname, or user_name when nickname is null.
        replyToCommentName.value = comment.nickname ?: comment.user_name
        showCommentInput.value = true
    }

    /**
     * Overload in which the caller gives the target id and name directly instead of this
     * comment's.
     */
    operator fun invoke(parentId: String, nickname: String?) {
        replyToCommentId.value = parentId
        replyToCommentName.value = nickname
        showCommentInput.value = true
    }
}
