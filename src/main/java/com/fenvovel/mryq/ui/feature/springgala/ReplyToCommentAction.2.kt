package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.runtime.MutableState

internal class ReplyToCommentAction(
    private val replyToCommentIdState: MutableState<String?>,
    private val replyToCommentNameState: MutableState<String?>,
    private val showCommentInputState: MutableState<Boolean>
) : (String, String?) -> Unit {
    /**
     * Opens the comment input aimed at the given parent; a null nickname is stored as-is.
     */
    override fun invoke(parentId: String, nickname: String?) {
        replyToCommentIdState.value = parentId
        replyToCommentNameState.value = nickname
        showCommentInputState.value = true
    }
}
