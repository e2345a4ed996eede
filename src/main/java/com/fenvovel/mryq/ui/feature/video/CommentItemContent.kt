/*
 * Renders one row of a lazy comment list, as a composable taking the list scope and an index. It
 * takes the item at that index and wraps it in a full-width box, which gets a tinted rounded
 * background when its ID is the highlighted one. All the like, busy, reply and nickname state goes
 * on to the shared thread renderer.
 */
package com.fenvovel.mryq.ui.feature.video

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
    private val items: List<Any?>,
    private val highlightCommentId: String?,
    private val likedCommentIds: Map<String, Boolean>,
    private val commentLikeCounts: Map<String, Int>,
    private val busyCommentIds: Set<String>,
    private val onCommentLike: (String, Boolean, Int) -> Unit,
    private val onReply: (String, String?) -> Unit,
    private val repliesState: CommentRepliesState,
    private val commentNicknameLookup: Map<String, String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, index: Int) {
        // Every entry the list asks for must be a CommentItem; any other value, null included,
        // makes this cast throw.
        val item = items[index] as CommentItem
        // A null or blank highlight ID never matches, so no row is highlighted then.
        val itemMod = if (!highlightCommentId.isNullOrBlank() && item.comment_id == highlightCommentId) {
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF7F0), RoundedCornerShape(8.dp))
                .padding(vertical = 4.dp)
        } else {
            Modifier.fillMaxWidth()
        }

        Box(modifier = itemMod) {
            // Only the item varies per index; the maps, set, callbacks and replies state are
            // shared by every row.
            CommentItemThreadWithReplies(
                item = item,
                likedCommentIds = likedCommentIds,
                commentLikeCounts = commentLikeCounts,
                busyCommentIds = busyCommentIds,
                onCommentLike = onCommentLike,
                onReply = onReply,
                repliesState = repliesState,
                commentNicknameLookup = commentNicknameLookup,
            )
        }
    }
}
