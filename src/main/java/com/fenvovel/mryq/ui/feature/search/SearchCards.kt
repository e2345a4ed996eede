package com.fenvovel.mryq.ui.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.SquareFeedItem

private val SearchHighlight = Color(0xFFFD6D03)

/** 标题里与关键词相同的部分着品牌色（不区分大小写，所有出现处）。 */
private fun highlightTitle(title: String, keyword: String): AnnotatedString = buildAnnotatedString {
    if (keyword.isBlank()) {
        append(title)
        return@buildAnnotatedString
    }
    var start = 0
    while (start < title.length) {
        val hit = title.indexOf(keyword, start, ignoreCase = true)
        if (hit < 0) {
            append(title.substring(start))
            break
        }
        append(title.substring(start, hit))
        pushStyle(SpanStyle(color = SearchHighlight))
        append(title.substring(hit, hit + keyword.length))
        pop()
        start = hit + keyword.length
    }
}

@Composable
private fun SearchResultCard(item: SquareFeedItem, keyword: String, onClick: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    ) {
        if (!item.coverUrl.isNullOrBlank()) {
            Box {
                AsyncImage(
                    model = item.coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(0.8f),
                )
                item.badgeText?.let {
                    Text(
                        text = it,
                        color = Color.White,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(6.dp),
                    )
                }
            }
        }
        Column(modifier = Modifier.padding(8.dp)) {
            Text(
                text = highlightTitle(item.title, keyword),
                color = Color(0xFF222222),
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = listOf(item.authorName, item.subtitle).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color(0xFF999999),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            item.trailingText?.let {
                Text(text = it, color = SearchHighlight, fontSize = 12.sp)
            }
        }
    }
}

/** 视频 / 课程结果，可点。 */
@Composable
fun VideoCard(item: SquareFeedItem, onClick: () -> Unit) = SearchResultCard(item, "", onClick)

/** 活动结果，关键词高亮。 */
@Composable
fun ActivityCard(item: SquareFeedItem, highlightKeyword: String) = SearchResultCard(item, highlightKeyword, null)

/** 图文 / 动态结果，关键词高亮。 */
@Composable
fun TextCard(item: SquareFeedItem, highlightKeyword: String) = SearchResultCard(item, highlightKeyword, null)

@Composable
fun SearchTextPlaceholder() {
    Text(text = "搜索活动、课程、视频", fontSize = 14.sp, color = Color(0xFFBBBBBB))
}

@Composable
fun SuggestionItem(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        color = Color(0xFF666666),
        fontSize = 14.sp,
    )
}
