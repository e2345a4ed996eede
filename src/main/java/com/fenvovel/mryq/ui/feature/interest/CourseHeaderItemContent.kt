/*
 * Wraps CourseHeaderSection as a lazy list item whose invoke runs with LazyItemScope as its
 * receiver, passing the course and the navigation callback straight through.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvovel.mryq.model.InterestCourseItem

class CourseHeaderItemContent(
    private val course: InterestCourseItem,
    private val onNavigate: (String) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        CourseHeaderSection(course = course, onNavigate = onNavigate)
    }
}
