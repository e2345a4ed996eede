/*
 * Wraps one course so a lazy list can call it as an item, rendering its content list.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvovel.mryq.model.InterestCourseItem

/**
 * 课程内容
 */
internal class CourseContentItem(
    private val course: InterestCourseItem
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Purchase state comes from the course itself.
        CourseContentList(course = course, isPurchased = course.is_purchased)
    }
}
