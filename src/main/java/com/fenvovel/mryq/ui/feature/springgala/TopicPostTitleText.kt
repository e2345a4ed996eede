/*
 * Shows the topic title wrapped in # marks as small padded text.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.TopicDetail

@Composable
internal fun TopicPostTitleText(topicDetail: TopicDetail?) {
    // A null detail, a null title or a blank title falls back to the fixed label, so the text
    // never shows an empty "##".
    val title = topicDetail?.title?.takeIf { it.isNotBlank() } ?: "话题"
    Text(
        "#$title#",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color(0xFFFF8F00),
        fontSize = 13.sp
    )
}
