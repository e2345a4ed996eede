package com.fenvovel.mryq.ui.feature.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.resolvedCreator
import com.fenvovel.mryq.ui.feature.springgala.GalaProgramRightActions

/**
 * 普通视频（动态、话题等）的右侧操作列：头像与关注、点赞、评论、收藏、分享，与春晚节目页同一套样式。
 */
@Composable
internal fun RightSideActions(
    modifier: Modifier,
    creatorAvatar: String?,
    showFollowBadge: Boolean,
    isFollowing: Boolean,
    onAvatarTap: () -> Unit,
    onFollowTap: () -> Unit,
    isLiked: Boolean,
    likeCount: Int,
    isFavorited: Boolean,
    favoriteCount: Int,
    commentCount: Int,
    onLikeTap: () -> Unit,
    onCommentTap: () -> Unit,
    onCollectTap: () -> Unit,
    onShareTap: () -> Unit,
) {
    GalaProgramRightActions(
        modifier = modifier,
        likeCount = likeCount,
        commentCount = commentCount,
        isLiked = isLiked,
        isFavorited = isFavorited,
        collectCount = favoriteCount,
        onLikeTap = onLikeTap,
        onFavoriteTap = onCollectTap,
        onCommentTap = onCommentTap,
        onShareTap = onShareTap,
        creatorAvatar = creatorAvatar,
        showFollowBadge = showFollowBadge,
        isFollowing = isFollowing,
        onAvatarTap = onAvatarTap,
        onFollowTap = onFollowTap,
    )
}

/**
 * 普通视频底部信息：@作者、标题（无标题时用描述）、话题标签。背景渐变由调用方铺在下面。
 */
@Composable
internal fun VideoBottomInfo(
    item: ProgramItem?,
    tags: List<String>,
    modifier: Modifier = Modifier,
) {
    if (item == null) return
    // 昵称为空时退回作者名字段，都为空则不显示 @ 行
    val authorName = item.resolvedCreator().nickname?.takeIf { it.isNotBlank() }
        ?: item.author_name?.takeIf { it.isNotBlank() }
        ?: ""
    val text = item.title.ifBlank { item.description }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (authorName.isNotBlank()) {
            Text(
                text = "@$authorName",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (text.isNotBlank()) {
            Text(
                text = text,
                color = Color.White,
                fontSize = 15.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
        val shown = tags.filter { it.isNotBlank() }
        if (shown.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                shown.forEach { tag ->
                    Text(text = "#$tag", color = Color.White, fontSize = 14.sp, maxLines = 1)
                }
            }
        }
    }
}
