/*
 * Draws the overlay shown on top of a gala program video: a right-hand column with the author
 * avatar and the like, comment, favorite and share actions, and a bottom block with the author,
 * title and tags. GalaProgramRightActions reduces its many alias parameters to one set of local
 * values, then stacks GalaProgramAuthorAvatar above four GalaProgramAction entries.
 * GalaProgramDetailBottomInfo picks an author name, adds a "#" to each tag and lays everything out
 * over a dark gradient. Nothing here holds state: every liked, favorited and followed flag and
 * every count comes from the caller, and each tap is passed on through a callback.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.resolvedCreator
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders

/** 视频标签取 [ProgramItem.category]；为空白或 online/offline 时不显示标签 */
fun resolveGalaProgramVideoTags(item: ProgramItem): List<String> {
    // Trimming first means " online " is also dropped as a status value, while " dance " becomes
    // the single tag "dance". The check is case-sensitive, so "Online" is kept as a tag.
    val cat = item.category.trim()
    if (cat.isNotBlank() && cat !in setOf("online", "offline")) {
        return listOf(cat)
    }
    return emptyList()
}

/**
 * "dance" becomes "#dance" and "#dance" is left as it is. An empty name becomes "#", which the
 * length filter in GalaProgramDetailBottomInfo then removes.
 */
private fun formatGalaVideoTag(name: String): String =
    if (name.startsWith("#")) name else "#$name"

@Composable
fun GalaProgramRightActions(
    modifier: Modifier,
    liked: Boolean = false,
    favorited: Boolean = false,
    likeCount: Int,
    favoriteCount: Int = 0,
    commentCount: Int,
    onLike: () -> Unit = {},
    onToggleFavorite: () -> Unit = {},
    onComment: () -> Unit = {},
    onShare: () -> Unit = {},
    avatarUrl: String? = null,
    showFollow: Boolean = false,
    followed: Boolean = false,
    onAvatarClick: () -> Unit = {},
    onFollowToggle: () -> Unit = {},
    // Other callers' names: collected/favorite for the favorite action, creator for the avatar.
    collected: Boolean = favorited,
    isFavorited: Boolean = collected,
    isLiked: Boolean = liked,
    collectCount: Int = favoriteCount,
    onCollect: () -> Unit = onToggleFavorite,
    onFavoriteTap: () -> Unit = onCollect,
    onLikeTap: () -> Unit = onLike,
    onCommentTap: () -> Unit = onComment,
    onShareTap: () -> Unit = onShare,
    creatorAvatarUrl: String? = avatarUrl,
    creatorAvatar: String? = creatorAvatarUrl,
    showFollowButton: Boolean = showFollow,
    showFollowBadge: Boolean = showFollowButton,
    isFollowing: Boolean = followed,
    onCreatorClick: () -> Unit = onAvatarClick,
    onAvatarTap: () -> Unit = onCreatorClick,
    onFollowClick: () -> Unit = onFollowToggle,
    onFollowTap: () -> Unit = onFollowClick,
) {
    // These locals shadow the parameters and settle the alias chains. Each later alias defaults to
    // an earlier one, for example isLiked to liked and onFavoriteTap to onCollect to
    // onToggleFavorite. A caller passing only liked = true or only isLiked = true gets the same
    // result, and if both are given the later alias wins. likeCount and commentCount have no
    // aliases.
    val liked = isLiked
    val favorited = isFavorited
    val favoriteCount = collectCount
    val onLike = onLikeTap
    val onToggleFavorite = onFavoriteTap
    val onComment = onCommentTap
    val onShare = onShareTap
    val avatarUrl = creatorAvatar
    val showFollow = showFollowBadge
    val followed = isFollowing
    val onAvatarClick = onAvatarTap
    val onFollowToggle = onFollowTap
    // The avatar box and every action are 52 dp wide, so the column stays one fixed width.
    // spacedBy puts a 14 dp gap between each item.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        GalaProgramAuthorAvatar(
            avatarUrl = avatarUrl,
            showFollow = showFollow,
            followed = followed,
            onAvatarClick = onAvatarClick,
            onFollowToggle = onFollowToggle
        )
        // When liked, the Unspecified tint makes GalaProgramAction draw the selected drawable with
        // its own colors instead of as a white Icon, and both the label and its color change to
        // mark the active state.
        GalaProgramAction(
            iconRes = if (liked) R.drawable.dz_sel else R.drawable.dz,
            label = if (liked) "已点赞" else "点赞",
            count = likeCount,
            width = 52.dp,
            iconSize = 30.dp,
            iconTint = if (liked) Color.Unspecified else Color.White,
            textColor = if (liked) Color(0xFFFFA86E) else Color.White,
            onClick = onLike
        )
        GalaProgramAction(
            iconRes = R.drawable.pl,
            label = "评论",
            count = commentCount,
            width = 52.dp,
            iconSize = 30.dp,
            iconTint = Color.White,
            onClick = onComment
        )
        GalaProgramAction(
            iconRes = if (favorited) R.drawable.sc_sel else R.drawable.scpng,
            label = if (favorited) "已收藏" else "收藏",
            count = favoriteCount,
            width = 52.dp,
            iconSize = 30.dp,
            iconTint = if (favorited) Color.Unspecified else Color.White,
            textColor = if (favorited) Color(0xFFFFA86E) else Color.White,
            onClick = onToggleFavorite
        )
        // No count is passed, so count stays null and share shows only its label, with no number
        // line.
        GalaProgramAction(
            iconRes = R.drawable.fenxiang,
            label = "分享",
            width = 52.dp,
            iconSize = 30.dp,
            iconTint = Color.White,
            onClick = onShare
        )
    }
}

@Composable
fun GalaProgramAuthorAvatar(
    avatarUrl: String?,
    showFollow: Boolean,
    followed: Boolean,
    onAvatarClick: () -> Unit,
    onFollowToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The box grows by half the badge height only when the badge shows, to 48 + 10 = 58 dp. The
    // badge's upper half then overlaps the avatar's bottom edge and its lower half sits inside the
    // extra 10 dp.
    val avatarSize = 48.dp
    val badgeHeight = 20.dp
    val badgeVisualHeight = if (showFollow) badgeHeight / 2 else 0.dp
    Box(
        modifier = modifier.width(52.dp).height(avatarSize + badgeVisualHeight),
        contentAlignment = Alignment.TopCenter
    ) {
        // Both the placeholder and the error use the default avatar drawable, so a circle is still
        // shown while loading or after a failed load. Clipping before clickable keeps the touch
        // ripple inside the circle.
        AsyncImage(
            model = avatarUrl,
            contentDescription = null,
            modifier = Modifier.size(avatarSize).clip(CircleShape).border(1.5.dp, Color.White, CircleShape).clickable { onAvatarClick() },
            placeholder = painterResource(DefaultImagePlaceholders.avatar),
            error = painterResource(DefaultImagePlaceholders.avatar),
            contentScale = ContentScale.Crop
        )
        if (showFollow) {
            val followBg = Color(0xFFE53935)
            val followText = Color.White
            // Offsetting by avatarSize - badgeVisualHeight = 48 - 10 = 38 dp places the badge's
            // top 10 dp above the avatar's bottom edge. Its own click handler means a tap on the
            // badge toggles follow instead of opening the avatar.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = avatarSize - badgeVisualHeight)
                    .clip(RoundedCornerShape(10.dp))
                    .background(followBg)
                    .clickable { onFollowToggle() }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                // includeFontPadding = false removes the extra platform font padding, so the 9 sp
                // label fits the badge's 2 dp vertical padding.
                Text(
                    text = if (followed) "已关注" else "+ 关注",
                    color = followText,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            }
        }
    }
}

@Composable
fun GalaProgramDetailBottomInfo(
    program: ProgramItem,
    videoTags: List<String> = emptyList(),
    modifier: Modifier = Modifier
) {
    // The creator nickname is used first, then performer, with blank values skipped at each step.
    // If both are blank, the empty result hides the author line below.
    val authorName = resolvedCreator(program).nickname?.takeIf { it.isNotBlank() }
        ?: program.performer?.takeIf { it.isNotBlank() }
        ?: ""
    // The length check drops tags that are only "#", which come from empty or "#" input. A single
    // space becomes "# " with length 2 and is kept.
    val displayTags = videoTags.map(::formatGalaVideoTag).filter { it.length > 1 }
    // The gradient goes from clear at the top to 85% black at the bottom, darkening the area
    // behind the white text. The 88 dp end padding keeps text off the right side of the overlay.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.65f),
                        Color.Black.copy(alpha = 0.85f)
                    )
                )
            )
            .padding(start = 16.dp, top = 20.dp, end = 88.dp, bottom = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each block adds its 8 dp spacer only when the block itself is shown, so a missing
            // author or title leaves no empty gap.
            if (authorName.isNotBlank()) {
                Text(
                    text = "@$authorName",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.height(8.dp))
            }
            // The title wraps to at most two lines and ends with an ellipsis after that.
            if (program.title.isNotBlank()) {
                Text(
                    text = program.title,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(Modifier.height(8.dp))
            }
            if (displayTags.isNotEmpty()) {
                // Tags scroll sideways in one row instead of wrapping when they don't fit the
                // width.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(displayTags) { tag ->
                        Text(
                            text = tag,
                            color = Color.White,
                            fontSize = 14.sp,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun GalaProgramAction(
    iconRes: Int,
    label: String,
    count: Int? = null,
    width: Dp,
    iconSize: Dp,
    iconTint: Color,
    textColor: Color = Color.White,
    onClick: () -> Unit
) {
    // The click handler is on the whole column, so the icon, label and count form one tap target.
    Column(
        modifier = Modifier.width(width).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Color.Unspecified tells this code to draw the drawable with Image in its own colors. Any
        // other color goes through Icon, which tints the whole shape with that color.
        if (iconTint == Color.Unspecified) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                contentScale = ContentScale.Fit
            )
        } else {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = iconTint
            )
        }
        Spacer(Modifier.height(2.dp))
        Text(
            text = label,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp,
            maxLines = 1
        )
        // A null count hides the number line. A count of zero is still passed to formatGalaCount
        // and shown.
        if (count != null) {
            Text(
                text = formatGalaCount(count),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
                maxLines = 1
            )
        }
    }
}
