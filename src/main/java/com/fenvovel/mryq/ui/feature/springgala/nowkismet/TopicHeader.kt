/*
 * Draws the header blocks of a topic_post detail page from one nullable TopicDetail, so each block
 * shows a placeholder or nothing while the detail is loading. Only the tags block has an action,
 * routing through onNavigate. The bottom block delegates the info card to
 * TopicDetailSurfaceContent and shows the comment total it is given.
 */
package com.fenvovel.mryq.ui.feature.springgala.nowkismet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.fenvovel.mryq.ui.feature.springgala.TopicDetailSurfaceContent

// 普通帖子（topic_post）详情的三段头部：作者与话题标签、标题与正文、信息块与评论数。

/** 作者名与所属话题标签；点标签进入该话题（topic_detail），没有 tag_id 时不可点。 */
@Composable
fun TopicHeaderTags(
    topicDetail: TopicDetail?,
    onNavigate: (String) -> Unit
) {
    // tagId is read up front and captured by the click lambda below, which builds the topic_detail
    // route from it.
    val tagId = topicDetail?.tag_id
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // nickname is used whenever it is non-null, and author_name only when nickname is null. A
        // null or blank result hides the text.
        val author = topicDetail?.author?.nickname ?: topicDetail?.author_name
        if (!author.isNullOrBlank()) {
            Text(author, color = Color(0xFF666666), fontSize = 13.sp)
        }
        // Blank tag names count as absent, so no empty ## label is drawn.
        val tag = topicDetail?.tag_name?.takeIf { it.isNotBlank() }
        if (tag != null) {
            Text(
                "#$tag#",
                color = Color(0xFFFF8F00),
                fontSize = 13.sp,
                modifier = Modifier.clickable(enabled = !tagId.isNullOrBlank()) { onNavigate("topic_detail/$tagId") }
            )
        }
    }
}

/** 标题与正文；正文以标题开头时去掉重复的标题。 */
@Composable
fun TopicHeaderText(topicDetail: TopicDetail?) {
    val title = topicDetail?.title.orEmpty()
    val content = topicDetail?.content.orEmpty()
    // For example, title 年夜饭 with content 年夜饭 今晚八点 gives 今晚八点. An empty title is excluded because
    // every string starts with the empty string.
    val realContent = if (title.isNotEmpty() && content.startsWith(title)) content.removePrefix(title).trimStart() else content
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        if (title.isNotBlank()) {
            Text(title, color = Color(0xFF1A1A1A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
        }
        // When content equals the title, stripping leaves a blank string, so the placeholder is
        // shown.
        Text(realContent.ifBlank { "暂无内容" }, color = Color(0xFF333333), fontSize = 15.sp, lineHeight = 24.sp)
    }
}

/** 话题信息块、发布时间与「评论 N」标题。 */
@Composable
fun TopicHeaderBottom(
    topicDetail: TopicDetail?,
    commentTotal: Int
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier.padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFFFF8E1)
        ) {
            TopicDetailSurfaceContent(topicDetail)
        }
        // Keeps the first 16 characters and swaps T for a space, so an ISO-8601 style timestamp
        // shows the date plus hours and minutes. A null created_at shows an empty line.
        Text(
            text = topicDetail?.created_at?.take(16)?.replace("T", " ") ?: "",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            fontSize = 12.sp,
            color = Color(0xFF999999)
        )
        // The thick divider ends the post body; the thin one below separates the comment title
        // from the list.
        Divider(thickness = 8.dp, color = Color(0xFFF5F5F5))
        Text(
            text = "评论 $commentTotal",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            color = Color.Black
        )
        Divider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
    }
}
