/*
 * Provides small building blocks for the community gala program lists. These are a "my program"
 * row that links to the program detail route, a program card frame with cover, title, stats and a
 * caller-supplied footer, a vote-button card built on that frame, and a centred load-more row with
 * an optional spinner. The cards take click and vote callbacks and hold no state of their own.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CompressImage

/**
 * 社区春晚列表中的「我的节目」一行：有节目时可进入节目详情，没有时提示上传。
 */
@Composable
internal fun MyProgramHallRow(program: ProgramItem?, onNavigate: (String) -> Unit) {
    // The 15dp side padding wraps the shared participation row. A null program is passed through,
    // and GalaMyParticipationRow handles that case.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp)) {
        // Only an id comes back from the row. Turning it into a route happens here through
        // InterestRoutes.
        GalaMyParticipationRow(
            item = program,
            onProgramClick = { id -> onNavigate(InterestRoutes.communitySpringGalaDetail(id)) }
        )
    }
}

/**
 * 两列网格中的一张节目卡：封面、标题、浏览/点赞/分享统计和投票按钮。点击卡片进入详情，点击按钮投票。
 */
@Composable
internal fun ChunWanSearchProgramCard(
    item: ProgramItem,
    onClick: () -> Unit,
    onVote: () -> Unit,
) {
    // The vote button is the frame's footer, so it sits under the stats and spans the card width
    // at 30dp.
    GalaProgramCardFrame(item, onClick) {
        // Only is_voted == true counts as voted. Null or false both show the vote label, and a tap
        // always calls onVote.
        GalaFilledActionButton(
            text = if (item.is_voted == true) "已投票" else "投票",
            onClick = onVote,
            modifier = Modifier.fillMaxWidth(),
            height = 30.dp
        )
    }
}

/** 节目卡的框：封面（无封面时用视频首帧缩略图）、标题、统计，其下是 [footer]；点击卡片走 [onClick]。 */
@Composable
internal fun GalaProgramCardFrame(
    item: ProgramItem,
    onClick: () -> Unit,
    footer: @Composable () -> Unit,
) {
    // Clipping before the background and clickable keeps both the white fill and the touch ripple
    // inside the 8dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
    ) {
        // A blank cover_image falls back to a thumbnail URL derived from video_url. The same
        // placeholder drawable covers both loading and load failure.
        AsyncImage(
            model = item.cover_image.takeIf { it.isNotBlank() }
                ?: CompressImage.springProgramCOSVideoThumbnailURL(item.video_url),
            contentDescription = item.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp)),
            placeholder = painterResource(DefaultImagePlaceholders.cover),
            error = painterResource(DefaultImagePlaceholders.cover),
            contentScale = ContentScale.Crop
        )
        // The text block sits under the 16:9 cover, and the footer is its last child.
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Text(
                text = item.title,
                color = Color(0xFF1A1A1A),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            GalaProgramStatsBar(item = item)
            Spacer(Modifier.height(6.dp))
            footer()
        }
    }
}

/**
 * 列表底部的加载提示；loading 时带转圈，endHint 为到底提示（颜色更浅）。
 */
@Composable
internal fun LoadMoreRow(
    text: String,
    loading: Boolean,
    endHint: Boolean,
) {
    // With loading false the row holds only the text. The spinner and its 8dp gap are added before
    // it when loading.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = GalaAccent)
            Spacer(Modifier.width(8.dp))
        }
        // endHint changes only the colour, to a lighter grey. It does not hide the spinner when
        // loading is also true.
        Text(
            text = text,
            color = if (endHint) Color(0xFFBBBBBB) else Color(0xFF999999),
            fontSize = 12.sp
        )
    }
}
