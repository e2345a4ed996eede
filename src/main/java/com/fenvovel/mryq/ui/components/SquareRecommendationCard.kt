/*
 * Draws one square feed item as a card with a 3:4 cover, a two-line title with the search keyword
 * coloured and an author row. A tap anywhere on the card passes the item's navigateRoute to
 * onNavigate. SquareRecommendationCardContent draws the cover; it is built once per item and run
 * inside BoxWithConstraints. highlightKeyword splits the title into plain and styled runs, and
 * discoveryStatusTag picks the badge colours by display type for SquareFeedImageBadge.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.SquareFeedDisplayType
import com.fenvovel.mryq.model.SquareFeedItem

/**
 * The same colour as the ACTIVITY badge background below.
 */
private val KeywordHighlight = Color(0xFFFD6D03)

/**
 * 广场推荐卡片：封面（视频播放标记、角标）+ 标题（高亮搜索词）+ 作者行。点击跳转 navigateRoute。
 */
@Composable
fun SquareRecommendationCard(
    item: SquareFeedItem,
    onNavigate: (String) -> Any?,
    modifier: Modifier = Modifier,
    displayKeyword: String = "",
) {
    // Keyed on item, so the cover content is rebuilt only when a different item arrives, not when
    // the keyword changes.
    val content = remember(item) { SquareRecommendationCardContent(item) }
    // The whole card is one click target, and the value onNavigate returns is ignored.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable { onNavigate(item.navigateRoute) },
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f),
        ) {
            // Runs the cover content with the BoxWithConstraints scope, so it can read the width
            // and height that the 3:4 ratio gives.
            content(this)
        }
        Text(
            text = highlightKeyword(item.title, displayKeyword),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            color = Color(0xFF1A1A1A),
            fontSize = 14.sp,
            lineHeight = 20.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FeedAvatarImage(
                url = item.authorAvatar,
                modifier = Modifier.size(18.dp).clip(CircleShape),
                size = 18.dp,
            )
            Spacer(Modifier.width(4.dp))
            // Uses the subtitle when the author name is blank; the weight leaves the trailing text
            // its own width.
            Text(
                text = item.authorName.ifBlank { item.subtitle },
                modifier = Modifier.weight(1f),
                color = Color(0xFF999999),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Null or blank trailing text adds nothing to the row.
            item.trailingText?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, color = Color(0xFF999999), fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/** Every case-insensitive occurrence of the keyword is drawn in the highlight colour. */
private fun highlightKeyword(text: String, keyword: String): AnnotatedString {
    // A blank keyword returns the title unstyled. This also keeps an empty key away from indexOf,
    // which would match at start every time without moving on.
    val key = keyword.trim()
    if (key.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        var start = 0
        while (start < text.length) {
            // For example, key "ab" in "xAbyab" matches at 1 and then at 4, which gives "x", a
            // styled "Ab", "y" and a styled "ab".
            val hit = text.indexOf(key, start, ignoreCase = true)
            // Text after the last match is added as plain text and the loop ends.
            if (hit < 0) {
                append(text.substring(start))
                break
            }
            append(text.substring(start, hit))
            pushStyle(SpanStyle(color = KeywordHighlight))
            // The title's own slice is appended rather than the key, so the original letter case
            // is kept.
            append(text.substring(hit, hit + key.length))
            pop()
            // Jumping past the whole match means overlapping matches are never styled twice.
            start = hit + key.length
        }
    }
}

/** Status colours of the badge for each kind of square item. */
internal fun discoveryStatusTag(badge: String, type: SquareFeedDisplayType): DiscoveryStatusTag = when (type) {
    // ACTIVITY and COURSE get solid backgrounds, while VIDEO and every other type get translucent
    // black of different strength; all use white text.
    SquareFeedDisplayType.ACTIVITY -> DiscoveryStatusTag(badge, Color(0xFFFD6D03), Color.White)
    SquareFeedDisplayType.COURSE -> DiscoveryStatusTag(badge, Color(0xFF3A7BFF), Color.White)
    SquareFeedDisplayType.VIDEO -> DiscoveryStatusTag(badge, Color.Black.copy(alpha = 0.5f), Color.White)
    else -> DiscoveryStatusTag(badge, Color.Black.copy(alpha = 0.35f), Color.White)
}

/**
 * 封面左下角角标（如“报名中”），颜色随内容类型。
 */
@Composable
internal fun SquareFeedImageBadge(
    badge: String,
    discoveryType: SquareFeedDisplayType,
    modifier: Modifier = Modifier,
) {
    val tag = discoveryStatusTag(badge, discoveryType)
    Text(
        text = tag.label,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(tag.backgroundColor)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = tag.textColor,
        fontSize = 11.sp,
        maxLines = 1,
    )
}
