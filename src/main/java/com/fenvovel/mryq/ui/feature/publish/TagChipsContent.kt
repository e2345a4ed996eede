/*
 * Renders a topic-tag picker inside a flow row from four caller-owned state holders. While loading
 * it shows only a placeholder; otherwise it draws one rounded chip per tag in list order. Tapping
 * a chip writes that tag's id and name into the shared selection state, and chips re-read the id
 * on recomposition to update their highlight.
 */
package com.fenvovel.mryq.ui.feature.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.model.TagItem

/**
 *  标签流式布局的内容 lambda（FlowRowScope 的 Content）。
 *  话题标签选择区域。
 *
 *  选中标签：橙色边框 + 文字
 *  未选中标签：浅灰边框 + 灰色文字
 */
class TagChipsContent(
    private val isLoadingTags: MutableState<Boolean>,
    private val tags: MutableState<List<TagItem>>,
    private val selectedTagId: MutableState<String>,
    private val selectedTagName: MutableState<String>
) {
    @Composable
    fun FlowRowScope.Content() {
        // The loading flag takes priority, so existing tags are hidden while it is true.
        if (isLoadingTags.value) {
            Text(
                "加载中...",
                fontSize = 13.sp,
                color = Color(0xFF999999)
            )
        } else {
            // An empty tag list with loading false renders nothing at all.
            tags.value.forEach { tag ->
                val isSelected = selectedTagId.value == tag.id
                val backgroundColor =
                    if (isSelected) Color(0xFFFFF4E5) else Color.White
                val borderColor =
                    if (isSelected) Color(0xFFFFB300)
                    else Color(0xFFEEEEEE)
                // Background comes before border so the border draws on top, and clickable comes
                // before padding so the padded area is tappable.
                Box(
                    modifier = Modifier
                        .background(
                            color = backgroundColor,
                            shape = RoundedCornerShape(16.dp)
                        )
                        .border(
                            width = 1.dp,
                            color = borderColor,
                            shape = RoundedCornerShape(16.dp)
                        )
                        .clickable {
                            // Id and name are written together so the stored name always belongs
                            // to the selected id.
                            selectedTagId.value = tag.id
                            selectedTagName.value = tag.name
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    // The name is wrapped in hash marks, so a tag named "news" shows as "#news#".
                    Text(
                        text = "#${tag.name}#",
                        fontSize = 13.sp,
                        color = if (isSelected) Color(0xFFFFB300)
                        else Color(0xFF666666)
                    )
                }
            }
        }
    }
}
