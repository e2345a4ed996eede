/*
 * Renders the action row under a feed item and a compact follow pill. The bottom bar keeps no
 * state of its own. It reads the liked and favorited flags and the counts from FeedItemData on
 * each composition. Each tap goes to a FeedItemActions handler together with the item and its flag
 * as it was before the tap, so the handler can decide between doing and undoing. The follow pill
 * does keep a local followed flag. The flag flips on tap before the handler runs and is re-seeded
 * when the author id or the initial flag changes.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.FeedItemData

/**
 * Grey used for idle action icons and labels.
 */
private val FeedActionColor = Color(0xFF666666)
/**
 * Orange used for an active like or collect and for the pill while not yet followed.
 */
private val FeedActionActiveColor = Color(0xFFFF7E22)

/**
 * Like / comment / collect row under a feed item, with the sign-up button for activities. With
 * interactive off the row is only drawn. A card gets inner horizontal padding; a full-width row
 * gets the page padding.
 */
@Composable
internal fun FeedItemBottomBar(
    data: FeedItemData,
    actions: FeedItemActions,
    card: Boolean,
    interactive: Boolean,
    onClick: (String) -> Unit,
) {
    // The type comparison ignores case, so "Activity" also shows the sign-up button.
    val isActivity = data.type.equals("activity", ignoreCase = true)
    // A null flag counts as not liked or not favorited; a null collect_count falls back to
    // share_count.
    val isLiked = data.is_liked == true
    val isFavorited = data.is_favorited == true
    val collectCount = data.collect_count ?: data.share_count
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (card) 12.dp else 16.dp)
            .padding(top = 12.dp, bottom = if (card) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick becomes null when the handler is missing or interactive is false. Otherwise it
        // passes the pre-tap liked flag, so a liked item hands true to onLike.
        IconText(
            iconRes = if (isLiked) R.drawable.dz_sel else R.drawable.dz,
            text = if (data.like_count > 0) "${data.like_count}" else "点赞",
            color = if (isLiked) FeedActionActiveColor else FeedActionColor,
            onClick = actions.onLike?.takeIf { interactive }?.let { onLike -> { onLike(data, isLiked) } },
        )
        Spacer(Modifier.width(16.dp))
        IconText(
            iconRes = R.drawable.pl,
            text = if (data.comment_count > 0) "${data.comment_count}" else "评论",
            color = FeedActionColor,
            onClick = actions.onComment?.takeIf { interactive }?.let { onComment -> { onComment(data) } },
        )
        Spacer(Modifier.width(16.dp))
        // If collect_count is null and share_count is 5, the label reads "5". A count of 0 or
        // below shows the word "收藏" instead.
        IconText(
            iconRes = if (isFavorited) R.drawable.sc_sel else R.drawable.scpng,
            text = if (collectCount > 0) "$collectCount" else "收藏",
            color = if (isFavorited) FeedActionActiveColor else FeedActionColor,
            onClick = actions.onCollect?.takeIf { interactive }?.let { onCollect -> { onCollect(data, isFavorited) } },
        )
        // The weighted spacer pushes the sign-up button to the far right. Without an activity, it
        // just fills the remaining width.
        Spacer(Modifier.weight(1f))
        if (isActivity) {
            // A register handler takes precedence over opening the detail page.
            val route = data.feedMediaDetailRoute()
            // The button stays visually enabled when interactive is false; the tap is ignored
            // inside onClick. If there is neither a register handler nor a route, the tap does
            // nothing.
            Button(
                onClick = {
                    if (!interactive) return@Button
                    when {
                        actions.onRegister != null -> actions.onRegister.invoke(data)
                        route != null -> onClick(route)
                    }
                },
                modifier = Modifier.height(32.dp),
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFA000)),
            ) {
                Text(text = "立即报名", fontSize = 13.sp, color = Color.White)
            }
        }
    }
}

/**
 * Small follow / followed pill next to the author. The state flips at once on tap and the matching
 * handler gets the author id; a missing id or handler leaves the tap without effect.
 */
@Composable
internal fun FeedFollowButtonCompact(
    authorUserId: String?,
    initiallyFollowed: Boolean,
    onFollow: ((String) -> Unit)?,
    onUnfollow: ((String) -> Unit)?,
) {
    // Keying remember on the author id and initial flag re-seeds the state for a different author.
    // Otherwise the local flip survives recomposition even if the caller never updates
    // initiallyFollowed.
    var followed by remember(authorUserId, initiallyFollowed) { mutableStateOf(initiallyFollowed) }
    val onTap = {
        val id = authorUserId
        if (!id.isNullOrBlank()) {
            // The handler is picked from the state before the flip: a followed author gets
            // onUnfollow.
            val handler = if (followed) onUnfollow else onFollow
            if (handler != null) {
                // The flag flips before the handler call and is never rolled back here, so the
                // pill reflects the tap whatever the handler does afterwards.
                followed = !followed
                handler(id)
            }
        }
    }
    // Border, fill and text colors all switch on the same flag: grey tones once followed, orange
    // on white before.
    OutlinedButton(
        onClick = onTap,
        modifier = Modifier.height(28.dp),
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
        border = BorderStroke(1.dp, if (followed) Color(0xFFDDDDDD) else FeedActionActiveColor),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (followed) Color(0xFFF5F5F5) else Color.White,
        ),
    ) {
        Text(
            text = if (followed) "已关注" else "+ 关注",
            fontSize = 12.sp,
            color = if (followed) Color(0xFF999999) else FeedActionActiveColor,
        )
    }
}
