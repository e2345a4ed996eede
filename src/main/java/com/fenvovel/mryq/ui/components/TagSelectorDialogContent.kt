/*
 * Draws the tag picker: a header with cancel and confirm buttons above either a spinner or the tag
 * list. Every piece of state arrives as a MutableState that the caller owns. Tapping a row only
 * writes selectedTag; onTagSelected runs only from the confirm button, and onDismiss runs right
 * after it.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.TagItem

/**
 * 标签筛选弹窗内容：标题栏（取消 / 确定）与标签列表。点选只改选中项，确定时回调并关闭。
 */
@Composable
internal fun TagSelectorDialogContent(
    onDismiss: () -> Unit,
    tags: MutableState<List<TagItem>>,
    selectedTag: MutableState<TagItem?>,
    onTagSelected: (TagItem) -> Unit,
    isLoadingTags: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF666666)) }
            Text(
                text = "选择标签",
                modifier = Modifier.weight(1f),
                color = Color(0xFF1A1A1A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // Confirm stays disabled until a tag is picked. When pressed, it reports the tag
            // before calling onDismiss.
            TextButton(
                onClick = {
                    selectedTag.value?.let(onTagSelected)
                    onDismiss()
                },
                enabled = selectedTag.value != null,
            ) { Text("确定", color = Color(0xFFFD6D03)) }
        }
        // The spinner shows only while loading with no tags yet; a reload over an existing list
        // keeps the list visible. A finished load with no tags shows an empty list.
        if (isLoadingTags.value && tags.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFFD6D03))
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                // Rows are keyed by tag id, so ids must be unique in the list, or LazyColumn
                // throws.
                items(tags.value, key = { it.id }) { tag ->
                    val selected = selectedTag.value?.id == tag.id
                    // Selection compares ids rather than objects, so a reloaded tag with the same
                    // id stays highlighted. The outer padding leaves gaps between rows, and the
                    // inner padding after clickable makes the whole tinted shape tappable.
                    Text(
                        text = tag.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(
                                if (selected) Color(0xFFFFF1E6) else Color.Transparent,
                                RoundedCornerShape(8.dp),
                            )
                            .clickable { selectedTag.value = tag }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = if (selected) Color(0xFFFD6D03) else Color(0xFF333333),
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}
