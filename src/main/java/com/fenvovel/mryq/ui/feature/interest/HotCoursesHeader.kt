/*
 * Draws the hot-courses section title, whose see-all action opens the immersive_course route.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.runtime.Composable

/**
 * 热门课程部分（标题）
 */
@Composable
fun androidx.compose.foundation.lazy.LazyItemScope.HotCoursesHeader(
    onNavigate: (String) -> Unit
) {
    SectionHeader(
        title = "热门课程",
        onSeeAllClick = { onNavigate("immersive_course") }
    )
}
