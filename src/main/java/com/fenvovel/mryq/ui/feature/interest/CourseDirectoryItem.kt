/*
 * Wraps one course as a lazy-list item showing its chapter directory, and turns chapter clicks
 * into navigation to the study screen.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.ui.navigation.Routes

internal class CourseDirectoryItem(
    private val course: InterestCourseItem,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // E.g. index 2 of 8 chapters gives 25; null chapters divide by 1, so index 2 gives 200.
        CourseDirectoryList(
            course = course,
            isPurchased = course.is_purchased,
            onChapterClick = { index ->
                // 按章节序号换算学习进度百分比
                val progress = (index.toFloat() / (course.chapters?.size ?: 1) * 100).toInt()
                onNavigate(Routes.myCourseStudy(course.course_id, progress))
            }
        )
    }
}
