/*
 * Draws one comment row and builds the like-tap callback for it. The row shows the liked state and
 * count passed in as parameters, not fields of the comment. CommentLikeAction forwards a comment's
 * id, with the liked state and count it was built with, to one shared handler when tapped.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.ui.components.NetworkAvatarImage

/**
 * One comment in the space comment list: avatar, name, text and time, with a like count on the
 * right. The like tap is ignored while a like request for this comment is in flight.
 */
@Composable
internal fun SpaceCommentRow(
    comment: CommentItem,
    isLiked: Boolean,
    displayLikeCount: Int,
    isActionBusy: Boolean,
    onToggleLike: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The avatar is fixed at 36dp and clipped to a circle. The text column takes the remaining
        // width through weight, so the like label stays at the right edge.
        NetworkAvatarImage(
            avatarUrl = comment.user_avatar,
            contentDescription = "头像",
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Falls back from nickname to user_name, then to the literal "用户" when both are null.
            Text(
                text = comment.nickname ?: comment.user_name ?: "用户",
                fontSize = 13.sp,
                color = Color(0xFF999999)
            )
            Spacer(Modifier.height(4.dp))
            Text(text = comment.content, fontSize = 15.sp, color = Color(0xFF333333))
            Spacer(Modifier.height(4.dp))
            Text(text = comment.created_at, fontSize = 12.sp, color = Color(0xFFBBBBBB))
        }
        // The label reads "已赞 n" in bold orange when liked, else "赞 n". For example, liked with
        // displayLikeCount 3 gives "已赞 3". Taps do nothing while isActionBusy is true.
        Text(
            text = "${if (isLiked) "已赞" else "赞"} $displayLikeCount",
            fontSize = 13.sp,
            fontWeight = if (isLiked) FontWeight.Bold else FontWeight.Normal,
            color = if (isLiked) Color(0xFFFF7A45) else Color(0xFF666666),
            modifier = Modifier
                .clickable(enabled = !isActionBusy, onClick = onToggleLike)
                .padding(start = 8.dp)
        )
    }
}

/** Like tap on one comment: hands its id, current liked state and count to the list's handler. */
internal class CommentLikeAction(
    private val onCommentLike: (String, Boolean, Int) -> Unit,
    private val commentId: String,
    private val isLiked: Boolean,
    private val displayLikeCount: Int,
) : () -> Unit {
    /**
     * Passes the values captured at construction, so the handler gets the state shown when the row
     * was composed, not a later one.
     */
    override fun invoke() {
        onCommentLike(commentId, isLiked, displayLikeCount)
    }
}
