/*
 * Shows a hot-course card's small label, with the course category in 11sp white text.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.InterestCourseItem

/**
 * 热门课程卡片标签
 */
@Composable
internal fun HotCourseCardLabel(course: InterestCourseItem) {
    // A null category shows the fixed placeholder text instead. The label sets no background, so
    // the white text depends on the surface the caller draws behind it.
    Text(
        text = course.category ?: "无标签",
        color = Color.White,
        fontSize = 11.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
