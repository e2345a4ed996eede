/*
 * Lays out a detail page's bottom bar: a row of labelled icons for like, comment, collect and
 * share on the left, and a pill-shaped main button on the right. The icons share the left space
 * evenly. Each handler and text resolves through a chain of defaults, so the icons always call the
 * *Click handlers and the button always shows buyText and calls onBuyClick, whichever names the
 * caller used. Liked and collected come in as flags that only switch icons, labels and label
 * colour; the bar keeps no state.
 */
package com.fenvovel.mryq.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R

/**
 * 详情页通用底部操作栏：点赞 / 评论 / 收藏 / 分享图标，右侧主按钮（报名、购买、发布评论）。
 * Callers name the handlers either onLike… or onLike…Click, and the main button publish… or buy…;
 * each second name defaults to the first.
 */
@Composable
fun CommonBottomActionBar(
    isLiked: Boolean,
    isCollected: Boolean,
    modifier: Modifier = Modifier,
    publishText: String = "发布评论",
    @DrawableRes likeIcon: Int? = null,
    @DrawableRes shareIcon: Int? = null,
    publishButtonColor: Color = Color(0xFFFD6D03),
    showCommentButton: Boolean = true,
    onLike: () -> Unit = {},
    onComment: () -> Unit = {},
    onCollect: () -> Unit = {},
    onShare: () -> Unit = {},
    onPublish: () -> Unit = {},
    onLikeClick: () -> Unit = onLike,
    onCommentClick: () -> Unit = onComment,
    onCollectClick: () -> Unit = onCollect,
    onShareClick: () -> Unit = onShare,
    onBuyClick: () -> Unit = onPublish,
    buyText: String = publishText,
    primaryColor: Color = publishButtonColor,
    gradientColors: List<Color>? = null,
) {
    // The white background is applied before navigationBarsPadding, so it also fills the area
    // behind the navigation bar. The 16dp and 8dp padding then sits above that area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the icon group all the width that the fixed main button and the spacer
        // leave.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A custom likeIcon replaces the icon for both states, so with one set only the label
            // and its colour show whether the item is liked.
            BottomActionIcon(
                iconRes = likeIcon ?: if (isLiked) R.drawable.is_liked_sel else R.drawable.is_liked,
                label = if (isLiked) "已赞" else "点赞",
                active = isLiked,
                activeColor = primaryColor,
                onClick = onLikeClick,
            )
            // Hiding the comment button leaves three icons spread evenly over the same space.
            if (showCommentButton) {
                BottomActionIcon(
                    iconRes = R.drawable.pinglun,
                    label = "评论",
                    active = false,
                    activeColor = primaryColor,
                    onClick = onCommentClick,
                )
            }
            // The collect icon always switches between the two built-in drawables; it has no
            // override parameter.
            BottomActionIcon(
                iconRes = if (isCollected) R.drawable.is_collection_sel else R.drawable.is_collection,
                label = if (isCollected) "已收藏" else "收藏",
                active = isCollected,
                activeColor = primaryColor,
                onClick = onCollectClick,
            )
            BottomActionIcon(
                iconRes = shareIcon ?: R.drawable.fenxiang,
                label = "分享",
                active = false,
                activeColor = primaryColor,
                onClick = onShareClick,
            )
        }
        Spacer(Modifier.width(12.dp))
        // A gradient, when given, replaces the flat primary colour.
        val background = if (!gradientColors.isNullOrEmpty() && gradientColors.size > 1) {
            // A gradient needs at least two colours.
            Modifier.background(Brush.horizontalGradient(gradientColors))
        } else {
            // A one-colour list paints that colour flat. A null or empty list falls back to
            // primaryColor, which itself defaults to publishButtonColor.
            Modifier.background(gradientColors?.firstOrNull() ?: primaryColor)
        }
        // The button is 42dp tall with 21dp corners, half its height, so both ends are full
        // semicircles. clip comes before background and clickable, so the fill and the press
        // ripple stay inside the pill.
        Box(
            modifier = Modifier
                .width(132.dp)
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .then(background)
                .clickable(onClick = onBuyClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = buyText, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Draws an icon over a small label, and the label also serves as the content description. Only the
 * label's colour follows active; the icon drawable is not tinted.
 */
@Composable
private fun BottomActionIcon(
    @DrawableRes iconRes: Int,
    label: String,
    active: Boolean,
    activeColor: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painter = painterResource(iconRes), contentDescription = label, modifier = Modifier.size(22.dp))
        Text(
            text = label,
            color = if (active) activeColor else Color(0xFF666666),
            fontSize = 11.sp,
        )
    }
}
