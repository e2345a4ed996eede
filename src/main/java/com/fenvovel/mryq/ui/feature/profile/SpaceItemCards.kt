/*
 * Renders topic and moment entries of the space list as white rounded cards and hands the inner
 * layout to the card bodies. A topic card's click always navigates to its detail route. A moment
 * card's click navigates only when a media detail route can be built. The moment card also owns an
 * image-preview state, which its body and the overlay drawn after the card share.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.feedMediaDetailRoute
import com.fenvovel.mryq.ui.components.feedVideoRoute
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.ui.navigation.routes.SocialRoutes

/**
 * A topic in the space list: a white card that opens the topic detail, with the body's like,
 * comment and collect actions; delete is offered only in the user's own space.
 */
@Composable
internal fun SpaceTopicCard(
    item: TopicItem,
    isCollected: Boolean,
    isMySpace: Boolean,
    onDelete: () -> Unit,
    onNavigate: (Any?) -> Unit,
    onAction: () -> Unit,
    onComment: () -> Unit,
    onToggleCollect: () -> Unit,
) {
    // Outer padding comes before the clip to give the gap between cards. The clip and white
    // background follow. The inner 14dp padding comes last, so the whole rounded area is
    // clickable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { onNavigate(SocialRoutes.topicDetail(item.topic_id)) }
            .padding(14.dp)
    ) {
        Text(text = item.created_at, fontSize = 12.sp, color = Color(0xFF999999))
        // Only a non-blank cover is passed as an image, so the body gets zero or one image. Delete
        // is offered only when isMySpace is true.
        SpaceTopicCardBody(
            item = item,
            resolvedPostImages = listOfNotNull(item.cover?.takeIf { it.isNotBlank() }),
            onLike = onAction,
            onComment = onComment,
            isCollected = isCollected,
            onCollect = onToggleCollect,
            canDelete = isMySpace,
            onDelete = onDelete,
        )
    }
}

/**
 * A moment in the space list. The like and collect actions receive the state before the tap.
 * Following is done from the page header, so [showFollow] only adds the author's name here.
 */
@Composable
internal fun SpaceFeedItem(
    item: FeedItemData,
    onNavigate: (Any?) -> Unit,
    showFollow: Boolean,
    showDelete: Boolean,
    onDelete: () -> Unit,
    onAction: (Boolean) -> Unit,
    onComment: () -> Unit,
    onShare: (Boolean) -> Unit,
) {
    val imagePreviewState = rememberFeedImagePreviewState()
    val detailRoute = item.feedMediaDetailRoute()
    val videoRoute = item.feedVideoRoute()
    // Clickable is disabled when detailRoute is null, so a moment without a detail route ignores
    // taps on the card itself.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(enabled = detailRoute != null) { onNavigate(detailRoute) }
            .padding(14.dp)
    ) {
        // The author name, with nickname as fallback, is shown only when showFollow is true. For
        // example, author "A" gives "A · created_at"; otherwise only the time is shown. A null
        // author also leaves only the time.
        val author = item.author_name ?: item.nickname
        Text(
            text = listOfNotNull(if (showFollow) author else null, item.created_at).joinToString(" · "),
            fontSize = 12.sp,
            color = Color(0xFF999999)
        )
        // Null title and content become empty strings. Null liked and favorited flags count as
        // false, and a null collect count shows 0. Collect taps go to onShare.
        SpaceFeedCardBody(
            title = item.title.orEmpty(),
            content = item.content.orEmpty(),
            data = item,
            hasVideo = !item.video_url.isNullOrBlank(),
            mediaDetailRoute = detailRoute,
            mediaVideoRoute = videoRoute,
            onNavigate = { onNavigate(it) },
            imagePreviewState = imagePreviewState,
            isLiked = item.is_liked == true,
            onLike = onAction,
            onComment = onComment,
            isCollected = item.is_favorited == true,
            collectCount = item.collect_count ?: 0,
            onCollect = onShare,
            canDelete = showDelete,
            onDelete = onDelete,
        )
    }
    // Drawn as a sibling after the card Column, fed by the same imagePreviewState the body uses.
    FeedImagePreviewOverlay(imagePreviewState)
}
