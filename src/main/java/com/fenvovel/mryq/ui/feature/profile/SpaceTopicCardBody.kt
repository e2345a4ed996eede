/*
 * Lays out the body of a topic card inside a caller's Column: a bold title capped at two lines,
 * expandable content, an optional image grid, a thin divider, then a row of like, comment and
 * collect actions with an optional delete icon at the far end. Each action only forwards a tap to
 * a callback from the caller, and the card holds no state of its own. Icons and counts therefore
 * change only when the caller passes a new item or isCollected. ActionIconText draws each
 * icon-and-count pair.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.ui.components.ExpandableFeedText
import com.fenvovel.mryq.ui.components.PreviewableImageGridRow

/**
 * Declared on ColumnScope, so it can only be called inside a Column, where its children stack
 * below whatever the caller drew first.
 */
@Composable
internal fun ColumnScope.SpaceTopicCardBody(
    item: TopicItem,
    resolvedPostImages: List<String>,
    onLike: () -> Unit,
    onComment: () -> Unit,
    isCollected: Boolean,
    onCollect: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = item.title,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF333333),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        lineHeight = 22.sp,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(modifier = Modifier.height(6.dp))
    ExpandableFeedText(
        text = item.content,
        contentKey = item.topic_id,
    )
    // With no images, both the grid and its 10 dp gap are skipped, so a text-only post goes
    // straight from the content to the divider.
    if (resolvedPostImages.isNotEmpty()) {
        Spacer(modifier = Modifier.height(10.dp))
        PreviewableImageGridRow(urls = resolvedPostImages)
    }

    Spacer(modifier = Modifier.height(10.dp))
    Divider(thickness = 0.5.dp, color = Color(0xFFF3F3F3))
    Spacer(modifier = Modifier.height(10.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Liked state and like count both come from item, so this icon switches between its two
        // drawables only when the caller supplies an updated item.
        ActionIconText(
            iconRes = if (item.is_liked) R.drawable.dt_ydz else R.drawable.dt_dz,
            text = item.like_count.toString(),
            onClick = onLike,
        )
        Spacer(modifier = Modifier.width(18.dp))
        ActionIconText(
            iconRes = R.drawable.dt_pl,
            text = item.comment_count.toString(),
            onClick = onComment,
        )
        Spacer(modifier = Modifier.width(18.dp))
        // Collected state comes from the isCollected parameter rather than from item, while the
        // count still comes from item. A null collect_count shows as 0.
        ActionIconText(
            iconRes = if (isCollected) R.drawable.sc_sel else R.drawable.hd_sc,
            text = (item.collect_count ?: 0).toString(),
            onClick = onCollect,
        )
        // Weight 1 takes all leftover row width and pushes the delete icon to the right edge.
        // Without it, the icon would sit right after the collect count.
        Spacer(modifier = Modifier.weight(1f))
        // When canDelete is false nothing is drawn here, and the row ends with the spacer. When it
        // is true, the 18 dp icon itself is the tap target.
        if (canDelete) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                tint = Color(0xFF333333),
                modifier =
                    Modifier
                        .size(18.dp)
                        .clickable(onClick = onDelete),
            )
        }
    }
}

/** An action icon followed by its count; the whole pair is the tap target. */
@Composable
internal fun ActionIconText(
    iconRes: Int,
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null content description, screen readers get only the count text and not the
        // action the icon stands for.
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = text, fontSize = 13.sp, color = Color(0xFF666666))
    }
}
