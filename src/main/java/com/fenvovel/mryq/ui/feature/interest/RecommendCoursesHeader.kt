/*
 * Draws the recommended-courses title; its see-all action opens the same immersive_course route as
 * hot courses.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.runtime.Composable

/**
 * 推荐课程部分（标题）
 */
@Composable
fun androidx.compose.foundation.lazy.LazyItemScope.RecommendCoursesHeader(
    onNavigate: (String) -> Unit
) {
    SectionHeader(
        title = "推荐课程",
        onSeeAllClick = { onNavigate("immersive_course") }
    )
}
