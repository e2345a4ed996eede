/*
 * Course detail page. The screen gets a CourseDetailViewModel, asks it to fetch the course
 * whenever a non-blank courseId arrives, and reads course, loading and error state from it. It
 * owns the like, favorite, share-sheet and selected-tab state and passes these holders down to the
 * bottom bar and the page content. The remaining composables draw the page pieces: header, tab
 * row, other courses, directory and intro. Both chapter lists decide lock status through
 * isChapterUnlocked. The three share functions only forward to their helpers.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.ui.components.CommonNavBar

/**
 * 课程详情：头部信息、介绍/目录两个 Tab、更多课程，底部点赞/评论/收藏/分享/购买栏。
 * 购买跳转待支付页；章节是否解锁见 [isChapterUnlocked]。
 */
@Composable
fun CourseDetailScreen(
    courseId: String,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so the loaded
    // course survives recomposition.
    val viewModel: CourseDetailViewModel = viewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val course = viewModel.course
    val showShareSheet = remember { mutableStateOf(false) }
    val selectedTab = remember { mutableStateOf(0) }
    // Seeded from the loaded course; the bottom bar flips them after a successful request.
    val isLiked = remember(course?.course_id) { mutableStateOf(course?.is_liked == true) }
    // Both flags are keyed on the course id. They are seeded again when course goes from null to
    // loaded or to another id, but not when the same course is refetched.
    val isCollected = remember(course?.course_id) { mutableStateOf(course?.is_favorited == true) }

    // Runs again only when courseId changes. A blank id skips the fetch and leaves course as the
    // view model already has it.
    LaunchedEffect(courseId) {
        if (courseId.isNotBlank()) viewModel.fetchCourseDetail(courseId)
    }

    // CourseDetailBottomBar and CourseDetailScreenContent each return a function that is invoked
    // at once; the content one is given the scaffold padding.
    Scaffold(
        topBar = { CommonNavBar(course?.title ?: "课程详情", onBack) },
        bottomBar = {
            CourseDetailBottomBar(
                course = course,
                viewModel = viewModel,
                context = context,
                onNavigate = onNavigate,
                isLiked = isLiked,
                isCollected = isCollected,
                showShareSheet = showShareSheet
            )()
        },
        containerColor = Color(0xFFF7F7F7)
    ) { paddingValues ->
        CourseDetailScreenContent(
            course = course,
            context = context,
            scope = scope,
            isLoading = viewModel.isLoading,
            onNavigate = onNavigate,
            viewModel = viewModel,
            showShareSheet = showShareSheet,
            selectedTab = selectedTab,
            error = viewModel.error,
            id = courseId
        )(paddingValues)
    }
}

/**
 * The first two share helpers forward unchanged to shareCourseScene0 and shareCourseScene1.
 */
internal suspend fun shareToWechatFriend(context: Context, course: InterestCourseItem) = shareCourseScene0(context, course)

internal suspend fun shareToMoments(context: Context, course: InterestCourseItem) = shareCourseScene1(context, course)

/**
 * shareCard delegates to copyCourseLink.
 */
internal suspend fun shareCard(context: Context, course: InterestCourseItem) = copyCourseLink(context, course)

/** 头部：封面、标题、讲师、学习人数、价格。 */
@Composable
internal fun CourseHeaderSection(course: InterestCourseItem, onNavigate: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        // Uses cover_image when it is non-blank and falls back to cover otherwise. For example,
        // cover_image "" with cover "a.jpg" loads a.jpg.
        AsyncImage(
            model = course.cover_image?.takeIf { it.isNotBlank() } ?: course.cover,
            contentDescription = course.title,
            modifier = Modifier.fillMaxWidth().height(200.dp).background(Color(0xFFEDEDED)),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.padding(16.dp)) {
            Text(course.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
            Spacer(Modifier.height(6.dp))
            // A null instructor_name prints the label with nothing after it.
            Text("讲师：${course.instructor_name.orEmpty()}", fontSize = 13.sp, color = Color(0xFF666666))
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight takes all free width, which pushes the price text to the right edge.
                Text("${course.student_count}人在学", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.weight(1f))
                // A purchased course shows 已购买 in place of the price, even when the course is
                // free.
                Text(
                    if (course.is_purchased) "已购买" else coursePriceText(course),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFFFD6D03)
                )
            }
        }
    }
}

/**
 * Index 0 is the intro tab and index 1 is the directory. A selectedTab outside 0..1 highlights
 * neither.
 */
private val courseTabs = listOf("课程介绍", "课程目录")

@Composable
internal fun CourseTabsSection(selectedTab: Int, onTabSelected: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp)
    ) {
        courseTabs.forEachIndexed { index, title ->
            val selected = index == selectedTab
            // The tab row holds no selection itself. It reports the tapped index, and the caller
            // updates selectedTab.
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable { onTabSelected(index) }) {
                Text(
                    title,
                    fontSize = if (selected) 17.sp else 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = if (selected) Color(0xFF333333) else Color(0xFF999999)
                )
                Spacer(Modifier.height(4.dp))
                // The underline is always laid out and only turns transparent, so both tabs keep
                // the same height when the selection moves.
                Box(
                    Modifier.width(20.dp).height(3.dp)
                        .background(if (selected) Color(0xFFFD6D03) else Color.Transparent, RoundedCornerShape(1.5.dp))
                )
            }
        }
    }
}

@Composable
internal fun MoreCoursesSection(viewModel: CourseDetailViewModel, onNavigate: (String) -> Unit) {
    // Removes the current course from the recommendations. While course is null, nothing matches
    // its id, so every recommendation is kept.
    val others = viewModel.recommendedCourses.filter { it.course_id != viewModel.course?.course_id }
    // With nothing left to show, the section draws nothing, not even its title.
    if (others.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(vertical = 12.dp)) {
        Text("更多课程", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333), modifier = Modifier.padding(horizontal = 16.dp))
        others.forEach { CourseListCard(course = it, onNavigate = onNavigate) }
    }
}

/** 章节目录：未解锁的章节标“购买后解锁”。 */
@Composable
internal fun CourseDirectoryList(
    course: InterestCourseItem,
    isPurchased: Boolean,
    onChapterClick: (Int) -> Unit
) {
    // Null chapters are treated like an empty list.
    val chapters = course.chapters.orEmpty()
    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(vertical = 4.dp)) {
        // The placeholder replaces the rows, because forEachIndexed below draws nothing for an
        // empty list.
        if (chapters.isEmpty()) {
            Text("暂无章节", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(16.dp))
        }
        chapters.forEachIndexed { index, chapter ->
            val unlocked = isChapterUnlocked(course, isPurchased, chapter.is_free)
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onChapterClick(index) }.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("${index + 1}. ${chapter.title}", fontSize = 15.sp, color = Color(0xFF333333), modifier = Modifier.weight(1f))
                Text(
                    when {
                        !unlocked -> "购买后解锁"
                        // This branch can only be reached by a free chapter of a paid course the
                        // user has not bought. For example, price 29.9, not purchased, is_free
                        // true gives 免费试看. A free course or a bought one shows the duration
                        // instead.
                        !isPurchased && course.price > 0.0 -> "免费试看"
                        else -> chapter.duration.orEmpty()
                    },
                    fontSize = 12.sp,
                    color = if (unlocked) Color(0xFFFD6D03) else Color(0xFF999999)
                )
            }
        }
    }
}

/** 介绍 Tab：课程简介（没有时“暂无介绍”），再列各章节标题与说明，不可点击。 */
@Composable
internal fun CourseContentList(course: InterestCourseItem, isPurchased: Boolean) {
    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null or blank description both show the placeholder.
        Text(course.description.orEmpty().ifBlank { "暂无介绍" }, fontSize = 15.sp, color = Color(0xFF444444), lineHeight = 22.sp)
        course.chapters.orEmpty().forEachIndexed { index, chapter ->
            val unlocked = isChapterUnlocked(course, isPurchased, chapter.is_free)
            // An if expression forms the right operand of +, so locked chapters get the marker
            // added to their numbered title.
            Text("${index + 1}. ${chapter.title}" + if (unlocked) "" else "（未解锁）", fontSize = 15.sp, color = Color(0xFF333333))
            // Only a null description falls back to content. A blank description is chosen and
            // then hidden by the blank check below.
            val text = chapter.description ?: chapter.content
            if (!text.isNullOrBlank()) Text(text, fontSize = 13.sp, color = Color(0xFF666666))
        }
    }
}
