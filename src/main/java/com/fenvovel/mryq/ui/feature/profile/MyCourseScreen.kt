package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.UserCourseItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.feature.interest.MyCourseKeyWrapper
import com.fenvovel.mryq.ui.navigation.Routes

/** 筛选项：显示名 to user/courses 的 filter（null 为全部）。 */
private val myCourseFilters = listOf<Pair<String, String?>>("全部" to null, "收藏" to "favorite")

/**
 * 我的课程：已购（或收藏）的课程列表，点击进入学习页。
 */
@Composable
fun MyCourseScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    val viewModel: MyCourseViewModel = viewModel()
    Scaffold(
        topBar = { CommonNavBar("我的课程", onBack) },
        containerColor = Color(0xFFF7F7F7)
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                myCourseFilters.forEach { (label, filter) ->
                    val selected = viewModel.currentFilter == filter
                    Text(
                        label,
                        fontSize = if (selected) 16.sp else 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) Color(0xFFFD6D03) else Color(0xFF666666),
                        modifier = Modifier.clickable { viewModel.setFilter(filter) }
                    )
                }
            }
            if (viewModel.courses.isEmpty() && !viewModel.isRefreshing) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (isTimeoutError(viewModel.refreshError)) {
                        NetworkErrorState(onRetry = { viewModel.refresh() })
                    } else {
                        EmptyState(message = "暂无课程")
                    }
                }
            } else {
                RefreshableLazyColumn(
                    isRefreshing = viewModel.isRefreshing,
                    onRefresh = { viewModel.refresh() },
                    isLoadingMore = viewModel.isLoadingMore,
                    onLoadMore = { viewModel.loadMore() },
                    hasMore = viewModel.hasMore,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    val courses = viewModel.courses
                    items(courses.size, key = MyCourseKeyWrapper({ (it as UserCourseItem).course_id }, courses)) { index ->
                        MyCourseRow(courses[index]) { onNavigate(Routes.myCourseStudy(courses[index].course_id, 0)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MyCourseRow(course: UserCourseItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = course.cover.trim().ifBlank { course.cover_image.orEmpty() },
            contentDescription = course.title,
            modifier = Modifier.size(width = 110.dp, height = 76.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEDEDED)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(course.title, fontSize = 16.sp, color = Color(0xFF333333), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Text("去学习", fontSize = 13.sp, color = Color(0xFFFD6D03))
        }
    }
}
