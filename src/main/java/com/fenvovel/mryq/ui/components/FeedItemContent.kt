/*
 * Renders one feed entry as a card. The card holds an author header (avatar, nickname, formatted
 * time), an optional type tag, a title, expandable body text, a media block, and a row with like,
 * comment and collect counters plus a sign-up button for activity items. The caller passes derived
 * values (image list, cover, routes, tag mode) next to the raw FeedItemData, which is still read
 * for the id, counts and liked or favorited flags. Taps leave only through onNavigate, the
 * nullable handlers in FeedItemActions and imagePreviewState. The code creates no mutable state;
 * remember only keeps click lambdas stable between recompositions. The useCornerTypeTag flag
 * switches between an inline tag with a bottom divider and a tag overlaid in the top-right corner.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.ui.feature.video.openFeedVideo
import com.fenvovel.mryq.utils.DateUtils

/**
 * A blank title or content skips that block and its spacer. A non-null coverImage counts as media
 * even when images is empty.
 */
@Composable
internal fun FeedItemContent(
    data: FeedItemData,
    images: List<String>,
    coverImage: String?,
    hasVideo: Boolean,
    mediaDetailRoute: String?,
    videoRoute: String?,
    onNavigate: (String) -> Unit,
    imagePreviewState: FeedImagePreviewState,
    showSocialActions: Boolean,
    actions: FeedItemActions,
    tabLabel: String,
    useCornerTypeTag: Boolean,
    type: String,
    avatar: String?,
    authorClickModifier: Modifier,
    title: String,
    content: String,
    nickname: String,
    createdAt: String,
) {
    // The Box lets FeedCornerTypeTag, emitted after the Column, be placed with align(TopEnd) and
    // drawn over the card content.
    Box(modifier = Modifier.fillMaxWidth()) {
        Column {
        // In corner mode the end padding comes from feedCornerTagContentEndPadding(type), so the
        // header leaves space at the end for the overlaid tag. Otherwise all four sides use 16dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 16.dp,
                    end = if (useCornerTypeTag) feedCornerTagContentEndPadding(type) else 16.dp,
                    bottom = 16.dp,
                )
        ) {
            // A null avatar falls back to DefaultImagePlaceholders.avatar. The authorClickModifier
            // comes after clip, so its effects stay within the 40dp circle.
            AsyncImage(
                model = avatar ?: DefaultImagePlaceholders.avatar,
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .then(authorClickModifier),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long nickname shrink and ellipsize so the
                    // timestamp stays visible. A short nickname takes only its own width, so the
                    // time sits right after it.
                    Text(
                        text = nickname,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .then(authorClickModifier),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = DateUtils.formatDateTime(createdAt),
                        fontSize = 12.sp,
                        color = Color(0xFF999999),
                    )
                }

                // The inline tag appears only when no corner tag is used. Its label is derived
                // from type together with tabLabel.
                if (!useCornerTypeTag) {
                    Spacer(Modifier.height(10.dp))

                    FeedTypeTag(
                        text = feedTypeLabel(type, tabLabel),
                        color = feedTypeTagColor(type),
                    )
                }

                if (title.isNotBlank()) {
                    // The gap is smaller in corner mode because no inline tag sits above the
                    // title.
                    Spacer(Modifier.height(if (useCornerTypeTag) 4.dp else 10.dp))
                    Text(
                        text = title,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                if (content.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    // This uses the same test as the media block below. With images or a cover the
                    // text is cut to 3 lines, and with no media it is cut to 5.
                    val hasMedia = images.isNotEmpty() || coverImage != null
                    // The key joins id and created_at with underscores, and null parts become
                    // empty. For example, id "42" with a null created_at gives "42__content".
                    ExpandableFeedText(
                        text = content,
                        contentKey = "${data.id.orEmpty()}_${data.created_at.orEmpty()}_content",
                        maxLines = if (hasMedia) 3 else 5,
                    )
                }

                if (images.isNotEmpty() || coverImage != null) {
                    Spacer(Modifier.height(12.dp))
                    // onClick is set only for a video item that has a detail route; an image-only
                    // item or a video without a route gets null. Image taps go to
                    // imagePreviewState.show with the urls and the tapped index.
                    FeedMediaSection(
                        images = images,
                        cover = coverImage,
                        isVideo = hasVideo,
                        onClick = if (hasVideo && mediaDetailRoute != null) {
                            // Keying remember on onNavigate and the route keeps the same lambda
                            // instance until one of them changes.
                            remember(onNavigate, mediaDetailRoute) {
                                { onNavigate(mediaDetailRoute) }
                            }
                        } else {
                            null
                        },
                        onPlay = if (videoRoute != null) {
                            // videoRoute is only checked for null here. The lambda itself calls
                            // data.openFeedVideo, so it is rebuilt whenever data or onNavigate
                            // changes.
                            remember(data, onNavigate) {
                                { data.openFeedVideo(onNavigate = onNavigate) }
                            }
                        } else {
                            null
                        },
                        onImageClick = remember(imagePreviewState) {
                            { index, urls -> imagePreviewState.show(urls, index) }
                        },
                    )
                }

                // Matching ignores case, so "Activity" also counts. The action row appears when
                // social actions are enabled, the item is an activity, or both.
                val isActivity = type.equals("activity", ignoreCase = true)
                if (showSocialActions || isActivity) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (showSocialActions) {
                            val isLiked = data.is_liked == true
                            val isFavorited = data.is_favorited == true
                            // When collect_count is null, the counter shows share_count instead.
                            val collectCount = data.collect_count ?: data.share_count
                            // A count above zero is shown as a number, and zero or less shows the
                            // text label. onLike receives the state before the tap, so the handler
                            // sees false when the user is liking. A null handler passes a null
                            // onClick.
                            IconText(
                                iconRes = if (isLiked) R.drawable.dz_sel else R.drawable.dz,
                                text = if (data.like_count > 0) "${data.like_count}" else "点赞",
                                color = if (isLiked) Color(0xFFFF7E22) else Color(0xFF666666),
                                onClick = actions.onLike?.let { onLike ->
                                    remember(onLike, data, isLiked) {
                                        { onLike(data, isLiked) }
                                    }
                                },
                            )
                            Spacer(Modifier.width(16.dp))
                            // The comment count follows the same rule: a positive count shows its
                            // number, and otherwise the label text is shown.
                            IconText(
                                iconRes = R.drawable.pl,
                                text = if (data.comment_count > 0) "${data.comment_count}" else "评论",
                                color = Color(0xFF666666),
                                onClick = actions.onComment?.let { onComment ->
                                    remember(onComment, data) {
                                        { onComment(data) }
                                    }
                                },
                            )
                            Spacer(Modifier.width(16.dp))
                            // Like the like counter, onCollect gets the favorited state from
                            // before the tap, and both the icon and the orange colour follow
                            // isFavorited.
                            IconText(
                                iconRes = if (isFavorited) R.drawable.sc_sel else R.drawable.scpng,
                                text = if (collectCount > 0) "$collectCount" else "收藏",
                                color = if (isFavorited) Color(0xFFFF7E22) else Color(0xFF666666),
                                onClick = actions.onCollect?.let { onCollect ->
                                    remember(onCollect, data, isFavorited) {
                                        { onCollect(data, isFavorited) }
                                    }
                                },
                            )
                        }
                        // This weighted spacer pushes the sign-up button to the end of the row,
                        // even when the social counters are hidden.
                        Spacer(Modifier.weight(1f))
                        if (isActivity) {
                            Button(
                                onClick = remember(actions, data, mediaDetailRoute, onNavigate) {
                                    {
                                        // onRegister takes precedence over navigation. The detail
                                        // route is used only when no register handler exists, and
                                        // if both are missing a tap does nothing.
                                        when {
                                            actions.onRegister != null -> actions.onRegister.invoke(data)
                                            mediaDetailRoute != null -> onNavigate(mediaDetailRoute)
                                        }
                                    }
                                },
                                modifier = Modifier.height(32.dp),
                                shape = RoundedCornerShape(20.dp),
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFFFA000),
                                ),
                            ) {
                                Text(
                                    text = "立即报名",
                                    fontSize = 13.sp,
                                    color = Color.White,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The divider appears only in inline-tag mode. It sits inside the Column under the
        // content, inset 16dp on each side.
        if (!useCornerTypeTag) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFEEEEEE),
            )
        }
        }

        // In corner mode the tag is drawn after the Column, so it paints on top at the card's
        // top-right.
        if (useCornerTypeTag) {
            FeedCornerTypeTag(
                type = type,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
    }
}
