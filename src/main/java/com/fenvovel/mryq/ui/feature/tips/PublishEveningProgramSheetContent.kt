/*
 * Renders the body of a bottom sheet for choosing a work category, driven entirely by MutableState
 * holders the caller owns. The loading flag and the category list decide which of three views
 * appears: a spinner, an empty-list message, or a scrollable list of rows. Tapping a row writes
 * the chosen category, its code and its display name back into the caller's states, then sets
 * showTypeSheet to false. The cancel button only sets showTypeSheet to false. Row highlighting
 * compares codes only, so the caller must keep selectedCategoryCode in step with selectedCategory.
 */
package com.fenvovel.mryq.ui.feature.tips

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.api.content.SpringFestivalCategory

/** 作品类型选择底部 Sheet 内容 */
@Composable
internal fun ColumnScope.PublishEveningProgramSheetContent(
    programType: MutableState<String>,
    selectedCategoryCode: MutableState<String>,
    showTypeSheet: MutableState<Boolean>,
    isLoadingCategories: MutableState<Boolean>,
    orange: Color,
    categories: MutableState<List<SpringFestivalCategory>>,
    selectedCategory: MutableState<SpringFestivalCategory?>,
) {
    // navigationBarsPadding keeps the cancel button clear of the system navigation bar at the
    // bottom of the sheet.
    Column(
        Modifier.fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
    ) {
        Text(
            "作品类型",
            Modifier.fillMaxWidth()
                .padding(top = 16.dp, bottom = 8.dp),
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // Loading wins over content: while isLoadingCategories is true the spinner shows even if
        // categories already holds items.
        if (isLoadingCategories.value) {
            Box(
                Modifier.fillMaxWidth()
                    .padding(vertical = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = orange,
                    strokeWidth = 2.dp,
                )
            }
        } else if (categories.value.isEmpty()) {
            // Reached only once loading has finished and the list is empty.
            Text(
                text = "暂无分类",
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(vertical = 24.dp),
                color = Color(0xFF999999),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            // heightIn caps the list at 360dp, so a long category list scrolls inside the sheet
            // and the cancel button below stays reachable.
            LazyColumn(
                Modifier.fillMaxWidth()
                    .heightIn(max = 360.dp),
            ) {
                // Compose requires list item keys to be unique, so each category's id must be
                // distinct, and so must its code whenever id is null.
                val categoryList: List<SpringFestivalCategory> = categories.value
                // 优先使用 id 作为列表项 key，缺失时退回 code
                items(categoryList, key = { it.id ?: it.code }) { category ->
                    val selected = selectedCategoryCode.value == category.code
                    // A row turns Medium weight when its code equals selectedCategoryCode; for
                    // example, with "A" selected, the row whose code is "A" is the one emphasized.
                    Text(
                        text = category.name.orEmpty(),
                        modifier =
                            Modifier.fillMaxWidth()
                                .clickable {
                                    // All four states are written in one click, so the caller sees
                                    // the category, code and name change together; a null name
                                    // becomes an empty programType.
                                    selectedCategory.value = category
                                    selectedCategoryCode.value = category.code
                                    programType.value = category.name.orEmpty()
                                    showTypeSheet.value = false
                                }
                                .padding(vertical = 14.dp),
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF7F7F7))
                .clickable {
                    // Cancel clears only showTypeSheet, so any earlier selection stays as it was.
                    showTypeSheet.value = false
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "取消",
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
