/*
 * Shows the course at the given index of the view model's course list as a card, passing
 * navigation through.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.runtime.Composable

/**
 * 课程列表卡片Item
 */
@Composable
internal fun CourseListCardItem(
    viewModel: InterestCourseListViewModel,
    index: Int,
    onNavigate: (String) -> Unit
) {
    CourseListCard(
        course = viewModel.courses[index],
        onNavigate = onNavigate
    )
}
