/*
 * Draws one row of a lazy comment list by index. The matching CommentItem is wrapped in a
 * full-width Box and passed to CommentItemThreadWithReplies. Like flags, like counts, busy ids,
 * reply state and the nickname lookup all pass through untouched. This class only picks the item
 * and decides whether to highlight it.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.CommentItemThreadWithReplies
import com.fenvovel.mryq.ui.components.CommentRepliesState

internal class CommentItemContent(
    private val items: List<CommentItem>,
    private val highlightCommentId: String?,
    private val likedCommentIds: Map<String, Boolean>,
    private val commentLikeCounts: Map<String, Int>,
    private val busyCommentIds: Set<String>,
    private val onCommentLike: (String, Boolean, Int) -> Unit,
    private val onReply: (String, String) -> Unit,
    private val repliesState: CommentRepliesState,
    private val commentNicknameLookup: Map<String, String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit {
        // Index must fall inside items, or List.get throws IndexOutOfBoundsException.
        val item: CommentItem = items[index]
        // The highlighted comment gets a tinted rounded background
        val itemModifier: Modifier = if (!highlightCommentId.isNullOrBlank() && item.comment_id == highlightCommentId) {
            Modifier
                .fillMaxWidth()
                .background(Color(4294965232), RoundedCornerShape(8.dp))
                .padding(vertical = 4.dp)
        } else {
            Modifier.fillMaxWidth()
        }
        Box(modifier = itemModifier) {
            // The thread composable gets the shared maps and callbacks as they are, so like and
            // reply handling stays in the caller.
            CommentItemThreadWithReplies(
                comment = item,
                likedCommentIds = likedCommentIds,
                commentLikeCounts = commentLikeCounts,
                busyCommentIds = busyCommentIds,
                onCommentLike = onCommentLike,
                onReply = onReply,
                repliesState = repliesState,
                commentNicknameLookup = commentNicknameLookup
            )
        }
    }
}
