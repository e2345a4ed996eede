/*
 * Two-pane course category screen backed by InterestCourseListViewModel, which supplies all the
 * data shown. A 96dp left column lists the categories; each row is drawn by CategoryChipItem,
 * which also gets the view model. The right pane is a RefreshableLazyColumn whose refresh,
 * load-more and hasMore inputs are the view model's own state and calls. Both panes recompose from
 * view model state, so nothing here holds state of its own.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn

/**
 * 课程分类列表：左侧分类，右侧该分类的课程（下拉刷新、分页加载）。
 */
@Composable
fun InterestCourseListScreen(
    onNavigate: (String) -> Unit = {},
    onBack: () -> Unit = {}
) {
    val viewModel: InterestCourseListViewModel = viewModel()
    Scaffold(
        topBar = { CommonNavBar("课程分类", onBack) },
        containerColor = Color(0xFFF7F7F7)
    ) { paddingValues ->
        Row(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The fixed 96dp width leaves the rest of the row to the course pane.
            LazyColumn(
                modifier = Modifier
                    .width(96.dp)
                    .fillMaxHeight()
                    .background(Color(0xFFF0F0F0))
            ) {
                // No key is given, so category rows are tracked by position in the list.
                items(viewModel.categories, contentType = LazyCourseNullContentType()) { category ->
                    CategoryChipItem(category = category, viewModel = viewModel)
                }
            }
            // weight(1f) gives the course list all the width left after the category column.
            RefreshableLazyColumn(
                isRefreshing = viewModel.isRefreshing,
                onRefresh = { viewModel.refresh() },
                isLoadingMore = viewModel.isLoadingMore,
                onLoadMore = { viewModel.loadMore() },
                hasMore = viewModel.hasMore,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The empty placeholder appears only when no refresh is running, so an empty list
                // shows no placeholder during a refresh.
                if (viewModel.courses.isEmpty() && !viewModel.isRefreshing) {
                    item { EmptyCourseListItem(viewModel) }
                } else {
                    // Each card gets the view model and its index, not the course itself.
                    items(viewModel.courses.size) { index ->
                        CourseListCardItem(viewModel = viewModel, index = index, onNavigate = onNavigate)
                    }
                }
            }
        }
    }
}
