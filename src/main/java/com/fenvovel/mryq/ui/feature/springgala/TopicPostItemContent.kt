/*
 * Renders the header item of a topic detail list: the post body, a pale yellow block with the
 * topic name and stats, the creation time, a thick separator and the comment count heading. It
 * reads only its two constructor values. A null detail still renders, showing placeholders and
 * zeros.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.api.content.TopicDetail

class TopicPostItemContent(
    private val topicDetail: TopicDetail?,
    private val commentTotal: Int
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val detail = topicDetail
            val title = detail?.title ?: ""
            val content = detail?.content ?: ""
            // Strip the title if the content repeats it at the start
            val realContent = if (content.startsWith(title) && title.isNotEmpty()) {
                // Example: title "Hello" with content "Hello\n world" gives "world".
                content.removePrefix(title).trimStart()
            } else {
                content
            }
            // Empty or whitespace-only content shows the placeholder, including a post whose
            // content was only its title.
            Text(
                text = realContent.ifBlank { "暂无内容" },
                fontSize = 15.sp,
                color = Color(0xFF333333),
                lineHeight = 24.sp
            )
            Spacer(modifier = Modifier.height(16.dp))

            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFFFF8E1)
            ) {
                TopicDetailSurfaceContent(topicDetail)
            }

            Spacer(modifier = Modifier.height(12.dp))
            // take(16) keeps the text up to the minutes and replace swaps T for a space, so
            // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm. Shorter strings are kept whole, and a
            // null time shows empty text.
            Text(
                text = detail?.created_at?.take(16)?.replace("T", " ")
                    ?: "",
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
            Spacer(modifier = Modifier.height(16.dp))
            Divider(
                thickness = 8.dp,
                color = Color(0xFFF5F5F5)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count comes from the constructor rather than the detail. For example, 12
                // renders as the label, a space and 12.
                Text(
                    text = "评论" + " " + commentTotal.toString(),
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    color = Color.Black
                )
            }
            Divider(
                thickness = 0.5.dp,
                color = Color(0xFFEEEEEE)
            )
        }
    }
}

/**
 * 正文下方浅黄色信息块的内容：所属话题（无 tag_name 时用标题），以及浏览 / 点赞 / 收藏数。
 * 详情未加载（null）时只显示 0。
 */
@Composable
internal fun TopicDetailSurfaceContent(topicDetail: TopicDetail?) {
    val stats = topicDetail?.stats
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // A blank tag_name counts as missing, so the title is used instead; with both missing, the
        // text is just "#".
        Text(
            text = "#" + (topicDetail?.tag_name?.takeIf { it.isNotBlank() } ?: topicDetail?.title.orEmpty()),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFFFF8F00)
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Each missing stat falls back to 0 on its own, so a detail without stats reads all zeros.
        Text(
            text = "浏览 ${stats?.view_count ?: 0} · 点赞 ${stats?.like_count ?: 0} · 收藏 ${stats?.collect_count ?: 0}",
            fontSize = 12.sp,
            color = Color(0xFF999999)
        )
    }
}
