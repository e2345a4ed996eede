/*
 * Wraps the more-courses section as a lazy-list item, passing the view model and navigation
 * callback straight through.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 更多课程
 */
internal class MoreCoursesItem(
    private val viewModel: CourseDetailViewModel,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MoreCoursesSection(viewModel = viewModel, onNavigate)
    }
}
