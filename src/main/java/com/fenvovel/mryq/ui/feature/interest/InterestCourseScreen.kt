/*
 * Interest course home screen, plus course UI pieces that the detail screen in this package also
 * uses. The screen reads everything from InterestCourseViewModel. When no section has data and the
 * last error was a timeout, it shows a retry state. Otherwise a single RefreshableLazyColumn lists
 * my courses, then the hot courses, then the recommended courses. Only the recommended list is
 * tied to the load-more callbacks. CourseListCard draws one course row and uses coursePriceText
 * for its price.
 */
package com.fenvovel.mryq.ui.feature.interest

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
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.model.UserCourseItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes

/**
 * 兴趣课程首页：我的课程、热门课程、推荐课程（分页）。右上角“分类”进入课程分类列表。
 */
@Composable
fun InterestCourseScreen(
    onNavigate: (String) -> Unit = {},
    onBack: () -> Unit = {}
) {
    val viewModel: InterestCourseViewModel = viewModel()
    Scaffold(
        topBar = {
            CommonNavBar("兴趣课程", onBack, rightContent = {
                Text(
                    "分类",
                    fontSize = 15.sp,
                    color = Color(0xFF333333),
                    modifier = Modifier
                        .clickable { onNavigate(InterestRoutes.INTEREST_COURSE_LIST) }
                        .padding(8.dp)
                )
            })
        },
        containerColor = Color(0xFFF7F7F7)
    ) { paddingValues ->
        val nothingLoaded = viewModel.myCourses.isEmpty() && viewModel.hotCourses.isEmpty() && viewModel.recommendedCourses.isEmpty()
        // All three conditions must hold. For example, empty lists with a non-timeout error skip
        // this and fall through to the list below, and empty lists while loading show the full
        // loading state.
        if (nothingLoaded && !viewModel.isLoading && isTimeoutError(viewModel.error)) {
            NetworkErrorState(modifier = Modifier.padding(paddingValues), onRetry = { viewModel.loadData() })
            // Returning from the scaffold content skips the list entirely while the retry state is
            // shown.
            return@Scaffold
        }
        // The full-page loader applies only while no section has data. After that, loading shows
        // through the refresh and load-more indicators.
        RefreshableLazyColumn(
            isRefreshing = viewModel.isRefreshing,
            onRefresh = { viewModel.refresh() },
            isLoadingMore = viewModel.isLoadingMoreRecommended,
            onLoadMore = { viewModel.loadMoreRecommended() },
            hasMore = viewModel.hasMoreRecommended,
            showFullLoading = nothingLoaded,
            isFullLoading = viewModel.isLoading,
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // My courses is one list item, so it scrolls as a single block.
            item { MyCoursesSection(viewModel = viewModel, onNavigate = onNavigate) }
            item { HotCoursesHeader(onNavigate = onNavigate) }
            val hot = viewModel.hotCourses
            // The key is "hot_" plus the course id, and the recommended keys below use "rec_". A
            // course in both lists, for example id 42, gets hot_42 and rec_42, because keys within
            // one lazy list must be unique.
            items(
                hot.size,
                key = LazyCourseKeyWrapper({ "hot_" + (it as InterestCourseItem).course_id }, hot),
                contentType = LazyCourseContentTypeWrapper(NullKeyFunction, hot)
            ) { index -> CourseListCard(course = hot[index], onNavigate = onNavigate, hot = true) }
            item { RecommendCoursesHeader(onNavigate = onNavigate) }
            // Only this list is tied to loadMoreRecommended and hasMoreRecommended above.
            val recommended = viewModel.recommendedCourses
            items(
                recommended.size,
                key = ItemKeyFunction({ "rec_" + (it as InterestCourseItem).course_id }, recommended),
                contentType = ItemContentTypeFunction(NullKeyFunction, recommended)
            ) { index -> CourseListCard(course = recommended[index], onNavigate = onNavigate) }
        }
    }
}

/**
 * 分区标题：左侧标题，右侧“查看全部”。
 */
@Composable
internal fun SectionHeader(
    title: String,
    onSeeAllClick: () -> Unit
) {
    // SpaceBetween puts the title at the start and 查看全部 at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
        // Only 查看全部 is clickable, not the title.
        Text(
            "查看全部",
            fontSize = 13.sp,
            color = Color(0xFF999999),
            modifier = Modifier.clickable(onClick = onSeeAllClick)
        )
    }
}

/**
 * 我的课程卡片：cover 为空时用 cover_image。
 */
@Composable
internal fun MyCourseCard(
    course: UserCourseItem,
    onClick: () -> Unit
) {
    // clip comes before background and clickable, so both the white fill and the click ripple stay
    // inside the rounded corners.
    Column(
        modifier = Modifier
            .width(140.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
    ) {
        // This card prefers cover, trimmed, and falls back to cover_image, then to an empty
        // string. For example, a cover of "  " loads cover_image. CourseListCard uses the opposite
        // order.
        AsyncImage(
            model = course.cover.trim().ifBlank { course.cover_image.orEmpty() },
            contentDescription = course.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp)
                .background(Color(0xFFEDEDED)),
            contentScale = ContentScale.Crop
        )
        Text(
            course.title,
            fontSize = 14.sp,
            color = Color(0xFF333333),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(8.dp)
        )
    }
}

/** 价格文案：价格不大于 0 为免费。 */
internal fun coursePriceText(course: InterestCourseItem): String =
    if (course.price <= 0.0) "免费" else "¥" + String.format(java.util.Locale.CHINA, "%.2f", course.price)

/**
 * 课程卡片：封面、标题、讲师、学习人数与价格，点击进入课程详情。热门课程的封面上标出分类。
 */
@Composable
internal fun CourseListCard(
    course: InterestCourseItem,
    onNavigate: (String) -> Unit,
    hot: Boolean = false
) {
    // The modifier order gives a 16dp outer margin, then the rounded white card and its click
    // area, then 10dp inner padding. So taps in the margin are ignored, while taps in the inner
    // padding open the course.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { onNavigate(InterestRoutes.courseDetail(course.course_id)) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping the box rounds the cover, and the hot label's corner stays inside it as well.
        Box(modifier = Modifier.clip(RoundedCornerShape(8.dp))) {
            AsyncImage(
                model = course.cover_image?.takeIf { it.isNotBlank() } ?: course.cover,
                contentDescription = course.title,
                modifier = Modifier
                    .size(width = 110.dp, height = 76.dp)
                    .background(Color(0xFFEDEDED)),
                contentScale = ContentScale.Crop
            )
            // Box aligns children at the top start by default, so the label sits on the cover's
            // top-left corner and rounds only its bottom-end corner.
            if (hot) Box(Modifier.background(Color(0xFFFD6D03), RoundedCornerShape(bottomEnd = 8.dp))) { HotCourseCardLabel(course) }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Long titles wrap to at most two lines and end with an ellipsis.
            Text(course.title, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(course.instructor_name.orEmpty(), fontSize = 12.sp, color = Color(0xFF999999), maxLines = 1)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight pushes the price to the right edge.
                Text("${course.student_count}人在学", fontSize = 12.sp, color = Color(0xFF999999), modifier = Modifier.weight(1f))
                // Unlike the detail header, this card always shows the price, whether or not the
                // course is purchased.
                Text(coursePriceText(course), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFD6D03))
            }
        }
    }
}
