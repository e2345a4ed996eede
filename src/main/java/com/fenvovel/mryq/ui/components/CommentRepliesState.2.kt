package com.fenvovel.mryq.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 评论回复状态记忆
 */
@Composable
fun rememberCommentRepliesState(
    source: CommentReplySource = CommentReplySource.CONTENT_COMMENT
): CommentRepliesState {
    // Keyed on source, so changing the source replaces the state with a fresh one. The same source
    // keeps its state across recompositions.
    return remember(source) { CommentRepliesState(source) }
}
