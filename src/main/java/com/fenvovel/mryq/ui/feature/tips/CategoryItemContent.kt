/*
 * Adds one tappable row per category to a lazy list shown in a bottom sheet, and a tap writes the
 * chosen category, its name and its code into caller-owned state holders, then closes the sheet.
 */
package com.fenvovel.mryq.ui.feature.tips

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.api.content.SpringFestivalCategory

/** 节目类型底部 Sheet：单列文字列表，下划线分隔，无类型图标；选中即记下类型名称与编码并关闭 */
internal fun LazyListScope.programTypeItems(
    categories: List<SpringFestivalCategory>,
    selectedCategory: MutableState<SpringFestivalCategory?>,
    programType: MutableState<String>,
    selectedCategoryCode: MutableState<String>,
    showTypeSheet: MutableState<Boolean>,
) {
    // Without a key, rows are identified by list position, and an empty list adds no rows.
    items(categories) { category ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // All three selection holders are written from the same category object, so
                    // name and code always match the stored category.
                    selectedCategory.value = category
                    programType.value = category.name
                    selectedCategoryCode.value = category.code
                    // Hiding the sheet comes after the selection is recorded.
                    showTypeSheet.value = false
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = category.name,
                color = Color(0xFF333333),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }

        // A divider follows every row, including the last one.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0),
        )
    }
}
