/*
 * Renders the body of a profile feed card inside an existing column: an optional title and
 * expandable text, a media block, and a row of like, comment, collect and optional delete actions.
 * Liked and collected flags and the collect count come from the caller. Taps are reported back
 * through callbacks that receive the current flag, so the caller decides how to toggle. Media taps
 * become navigation routes or image previews through the shared preview state.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.ui.components.ExpandableFeedText
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.FeedMediaSection
import com.fenvovel.mryq.ui.feature.video.openFeedVideo
import com.fenvovel.mryq.utils.CompressImage

/**
 * Must be called from a Column's content. Each section adds its own top spacer, so a skipped
 * section leaves no gap.
 */
@Composable
fun ColumnScope.SpaceFeedCardBody(
    title: String,
    content: String,
    data: FeedItemData,
    hasVideo: Boolean,
    mediaDetailRoute: String?,
    mediaVideoRoute: String?,
    onNavigate: (String) -> Unit,
    imagePreviewState: FeedImagePreviewState,
    isLiked: Boolean,
    onLike: (isLiked: Boolean) -> Unit,
    onComment: () -> Unit,
    isCollected: Boolean,
    collectCount: Int,
    onCollect: (isCollected: Boolean) -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    if (title.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = title,
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    if (content.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        // The content key is the item id, or the text itself when the id is null.
        ExpandableFeedText(text = content, contentKey = data.id ?: content)
    }
    // A null image list becomes empty, and blank URLs are dropped, so a list holding only blanks
    // counts as no images.
    val images = (data.images ?: emptyList()).filter { it.isNotBlank() }
    // First non-blank cover, then video cover, then a thumbnail derived from the video URL
    val coverFallback = data.cover?.split(",")?.map { it.trim() }?.firstOrNull { it.isNotBlank() }
        ?: data.video_cover?.split(",")?.map { it.trim() }?.firstOrNull { it.isNotBlank() }
        ?: CompressImage.springProgramCOSVideoThumbnailURL(data.video_url)
    // Example: with no images, a cover of " , " and a video_cover of "a.jpg, b.jpg", the cover has
    // no non-blank entry, so the fallback is "a.jpg". The section is skipped only when the
    // thumbnail call also yields null.
    if (images.isNotEmpty() || coverFallback != null) {
        Spacer(Modifier.height(10.dp))
        // Images take priority, and the cover is passed only when no image remains. A null route
        // leaves onClick or onPlay null. Play goes through openFeedVideo rather than the route
        // string.
        FeedMediaSection(
            images = images,
            cover = if (images.isNotEmpty()) null else coverFallback,
            isVideo = hasVideo,
            onClick = mediaDetailRoute?.let { { onNavigate(it) } },
            onPlay = mediaVideoRoute?.let { { data.openFeedVideo(onNavigate) } },
            onImageClick = { index, urls -> imagePreviewState.show(urls, index) },
        )
    }
    Spacer(Modifier.height(14.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Callbacks get the state before the tap, so tapping a liked item calls onLike(true).
        ActionIconText(
            iconRes = if (isLiked) R.drawable.dt_ydz else R.drawable.dt_dz,
            text = data.like_count.toString(),
            onClick = { onLike(isLiked) },
        )
        Spacer(Modifier.width(16.dp))
        ActionIconText(
            iconRes = R.drawable.dt_pl,
            text = data.comment_count.toString(),
            onClick = onComment,
        )
        Spacer(Modifier.width(16.dp))
        // The collect count comes from a parameter, while the like and comment counts are read
        // from data.
        ActionIconText(
            iconRes = if (isCollected) R.drawable.sc_sel else R.drawable.hd_sc,
            text = collectCount.toString(),
            onClick = { onCollect(isCollected) },
        )
        // The weighted spacer pushes the delete icon to the right edge.
        Spacer(Modifier.weight(1f))
        // Shown only when canDelete is true, and a tap calls onDelete directly.
        if (canDelete) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                tint = Color(0xFF333333),
                modifier = Modifier
                    .size(18.dp)
                    .clickable(onClick = onDelete),
            )
        }
    }
}
