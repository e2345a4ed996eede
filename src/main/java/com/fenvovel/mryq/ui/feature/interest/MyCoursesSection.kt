/*
 * Shows the user's courses as a titled section. It has a header whose see-all action goes to the
 * my_course route, then a horizontally scrolling row of cards read from the view model's myCourses
 * list.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes

/**
 * 我的课程部分
 */
@Composable
fun androidx.compose.foundation.lazy.LazyItemScope.MyCoursesSection(
    viewModel: InterestCourseViewModel,
    onNavigate: (String) -> Unit
) {
    SectionHeader(
        title = "我的课程",
        onSeeAllClick = { onNavigate("my_course") }
    )

    // The 16dp horizontal padding keeps the first and last cards off the edges, and 12dp separates
    // neighbouring cards.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each card navigates to a detail route built from its course_id. No key is given, so
        // items are tracked by position and a list change can recompose shifted cards.
        items(
            items = viewModel.myCourses
        ) { course ->
            MyCourseCard(
                course = course,
                onClick = {
                    onNavigate(
                        InterestRoutes.courseDetail(course.course_id)
                    )
                }
            )
        }
    }
}
