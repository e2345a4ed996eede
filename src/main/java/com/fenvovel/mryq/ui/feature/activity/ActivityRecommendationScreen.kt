/*
 * Builds the activity list screen in Compose. It has a top bar, a filter bar with mode, sort and
 * date choices, and a pull-to-refresh single-column grid of activity cards. The screen keeps the
 * mode and sort choices in local state. For the current mode it reads the matching list, loading
 * flags and error from InterestViewModel, and passes the list through filterActivitiesByDateSort
 * before showing it. Picking a value in one of three option sheets updates that state and, for
 * mode changes and for sort changes outside nearby mode, asks the view model to reload. Each card
 * shows the organizer, cover, status, dates, place, participant count and a registration button
 * that either navigates or shows a toast.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.ui.components.GradientTopBar
import com.fenvovel.mryq.ui.components.RefreshableStaggeredGrid
import com.fenvovel.mryq.ui.feature.interest.InterestViewModel
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

/**
 * 活动推荐页面
 */
@Composable
fun ActivityRecommendationScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: InterestViewModel = viewModel(),
) {
    // The three sheet flags use plain remember, not rememberSaveable, so an open sheet comes back
    // closed after the activity is recreated; the mode and sort choices below are saveable and
    // survive it.
    var showModeSheet by remember { mutableStateOf(false) }
    var showSortSheet by remember { mutableStateOf(false) }
    var showDateSheet by remember { mutableStateOf(false) }

    // Only the exact value "nearby" switches every data source below to the nearby lists; any
    // other value behaves as recommend mode.
    var currentMode by rememberSaveable { mutableStateOf("recommend") } // recommend or nearby
    // Null means no sort has been chosen; the filter bar then shows it as inactive, and reloads
    // fall back to "hot".
    var sortParam by rememberSaveable { mutableStateOf<String?>(null) } // hot or newest
    // This value never reaches the view model; it only feeds the local filterActivitiesByDateSort
    // call, so changing it does not fetch anything.
    var dateSortParam by rememberSaveable { mutableStateOf<String?>(null) } // newest or oldest

    val isNearby = currentMode == "nearby"
    // All five values below switch source together on isNearby, so the list, spinners, hasMore and
    // error always describe the same feed.
    val rawActivities = if (isNearby) viewModel.nearbyActivities else viewModel.activities
    val isRefreshing =
        if (isNearby) viewModel.isNearbyActivitiesRefreshing else viewModel.isRefreshing
    val isLoadingMore =
        if (isNearby) viewModel.isNearbyActivitiesLoadingMore else viewModel.isLoadingMore
    val hasMore = if (isNearby) viewModel.nearbyActivitiesHasMore else viewModel.hasMore
    val refreshError = if (isNearby) viewModel.nearbyRefreshError else viewModel.refreshError
    // Keyed on the raw list and both sort values, so the filter only runs again when one of them
    // changes, not on every recomposition.
    val activities = remember(rawActivities, sortParam, dateSortParam) {
        filterActivitiesByDateSort(rawActivities, sortParam, dateSortParam)
    }
    val currentSortLabel = activitySortLabel(sortParam)
    val currentDateSortLabel = activityDateSortLabel(dateSortParam)

    // Keyed on Unit, so this runs once when the screen enters composition. It reads the restored
    // mode at that moment; a saved "nearby" mode loads the nearby feed, otherwise the list loads
    // sorted by "hot".
    LaunchedEffect(Unit) {
        if (isNearby) {
            viewModel.refreshNearbyActivities()
        } else {
            viewModel.refresh("hot")
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        GradientTopBar(
            title = "活动",
            subtitle = "推荐",
            onBack = onBack,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
        ) {
            // The mode label is derived from isNearby rather than from currentMode, so an unknown
            // mode value still shows "推荐".
            ActivityListFilterBar(
                modeText = if (isNearby) "附近" else "推荐",
                primaryText = currentSortLabel,
                secondaryText = currentDateSortLabel,
                isNearby = isNearby,
                primaryActive = sortParam != null,
                secondaryActive = dateSortParam != null,
                onShowModeSheet = { showModeSheet = true },
                onShowPrimarySheet = { showSortSheet = true },
                onShowSecondarySheet = { showDateSheet = true },
                onClearSorts = {
                    currentMode = "recommend"
                    viewModel.refresh(sortParam ?: "hot")
                },
                onResetSort = {
                    sortParam = null
                    if (!isNearby) viewModel.refresh("hot")
                },
                onClearDateSort = { dateSortParam = null },
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color(0xFFF7F7F7)),
            ) {
                // StaggeredGridCells.Fixed(1) gives a single column, so the staggered grid acts as
                // a vertical list.
                RefreshableStaggeredGrid(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        if (isNearby) {
                            // Pull-to-refresh reloads whichever feed the current mode selects;
                            // recommend mode keeps the current sort.
                            viewModel.refreshNearbyActivities()
                        } else {
                            viewModel.refresh(sortParam ?: "hot")
                        }
                    },
                    isLoadingMore = isLoadingMore,
                    onLoadMore = {
                        if (isNearby) viewModel.refreshNearbyActivities(true)
                        else viewModel.loadMore()
                    },
                    hasMore = hasMore,
                    modifier = Modifier.fillMaxSize(),
                    isEmpty = activities.isEmpty(),
                    cells = StaggeredGridCells.Fixed(1),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The empty view is shown only once refreshing has stopped, so an empty list
                    // during the first load does not flash the empty or error message.
                    if (activities.isEmpty() && !isRefreshing) {
                        // FullLine span lets the empty content take the whole row, whatever the
                        // column count.
                        item(span = StaggeredGridItemSpan.FullLine) {
                            EmptyActivityContent(
                                refreshError = refreshError,
                                isNearby = isNearby,
                                model = viewModel,
                                sortParam = sortParam,
                            )
                        }
                    } else {
                        // Items are addressed by position with no key, so each card is tied to its
                        // index in the filtered list.
                        items(activities.size) { index ->
                            RecommendationItem(
                                activity = activities[index],
                                onNavigate = onNavigate,
                                viewModel = viewModel,
                            )
                        }
                    }
                }
            }
        }
    }

    // The sheet receives currentMode as the selected value, so the active mode is marked when the
    // sheet opens.
    if (showModeSheet) {
        ActivityFilterOptionSheet(
            title = "附近",
            selectedValue = currentMode,
            options = listOf("推荐" to "recommend", "附近" to "nearby"),
            onDismiss = { showModeSheet = false },
            onSelect = { mode ->
                currentMode = mode ?: "recommend"
                showModeSheet = false
                if (currentMode == "nearby") viewModel.refreshNearbyActivities()
                else viewModel.refresh(sortParam ?: "hot")
            },
        )
    }

    // In nearby mode the new sort is stored but not sent to the view model; it only affects the
    // local filter call.
    if (showSortSheet) {
        ActivityFilterOptionSheet(
            title = "排序",
            selectedValue = sortParam,
            options = listOf("热度" to "hot", "最新" to "newest"),
            onDismiss = { showSortSheet = false },
            onSelect = { sort ->
                sortParam = sort
                showSortSheet = false
                if (!isNearby) viewModel.refresh(sort ?: "hot")
            },
        )
    }

    // The date sheet only stores the choice and closes; the reordering happens through the
    // remembered filter call.
    if (showDateSheet) {
        ActivityFilterOptionSheet(
            title = "日期",
            selectedValue = dateSortParam,
            options = listOf("最新" to "newest", "最早" to "oldest"),
            onDismiss = { showDateSheet = false },
            onSelect = { sort ->
                dateSortParam = sort
                showDateSheet = false
            },
        )
    }
}

/**
 * Renders one activity card. The whole card opens the activity detail route, while the nested pill
 * button handles registration on its own: a registered user or a closed registration gets a toast,
 * and anyone else is sent to the registration info route. Registration state is copied into local
 * state keyed on activity_id, so a recycled composable does not carry another activity's value.
 */
@Composable
fun RecommendationItem(
    activity: ActivityItem,
    onNavigate: (String) -> Unit,
    viewModel: InterestViewModel,
) {
    // Keyed on activity_id, so a different activity at the same position starts from its own
    // is_registered value instead of the old one.
    var isRegistered by remember(activity.activity_id) { mutableStateOf(activity.is_registered) }

    // Copies is_registered into local state again whenever the server value changes for the same
    // activity, for example after the list reloads.
    LaunchedEffect(activity.activity_id, activity.is_registered) {
        isRegistered = activity.is_registered
    }

    val isRegistrationEnded = activity.is_registration_ended

    // Read here, during composition, because the toast calls below run inside a click lambda where
    // composition locals cannot be read.
    val context = LocalContext.current
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onNavigate(Routes.activityDetail(activity.activity_id)) },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // 顶部信息：组织者信息
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = activity.organizer_avatar,
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // A null organizer name falls back to a fixed default label.
                Text(
                    text = activity.organizer_name ?: "社区管家",
                    fontSize = 14.sp,
                    color = Color(0xFF333333),
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
            Spacer(modifier = Modifier.height(12.dp))

            // 中间核心内容
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Box {
                    // A null cover falls back to a bundled drawable, so the 120×82 slot always
                    // holds an image.
                    AsyncImage(
                        model = activity.cover ?: R.drawable.add,
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 120.dp, height = 82.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    // The overlay sits at the top-left of the cover and has only its bottom-end
                    // corner rounded, so it reads as a tab inside the cover's corner.
                    Surface(
                        modifier = Modifier.align(Alignment.TopStart),
                        shape = RoundedCornerShape(bottomEnd = 8.dp),
                        color = Color(0xFFE09D12),
                    ) {
                        RecommendationCoverOverlay(activity)
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) makes the title take the space left by the status tag, and
                        // maxLines = 1 keeps a long title from pushing the tag onto another line.
                        Text(
                            text = activity.title,
                            modifier = Modifier.weight(1f),
                            fontSize = 15.sp,
                            color = Color(0xFF333333),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        // A null status is replaced by an already-localized label, which StatusTag
                        // does not recognize and so shows unchanged.
                        StatusTag(activity.status ?: "进行中")
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.DateRange,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFFFFC107),
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // take(10) keeps the first ten characters of each time string, which is
                        // the date part of a "YYYY-MM-DD hh:mm" value; a shorter string is shown
                        // whole.
                        Text(
                            text = "${activity.start_time.take(10)} - ${activity.end_time.take(10)}",
                            fontSize = 12.sp,
                            color = Color(0xFF444444),
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.LocationOn,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFFFFC107),
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Uses location_name first, then the nested location's name, and only then
                        // a fixed default label.
                        Text(
                            text = activity.location_name
                                ?: activity.location?.name
                                ?: "社区活动中心",
                            fontSize = 12.sp,
                            color = Color(0xFF444444),
                            maxLines = 1,
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // 报名人数
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Trims each avatar, drops blank ones and keeps the first three. For
                        // example, avatars "", " a ", "b", "c", "d" give a, b, c.
                        val userAvatars = activity.registered_users
                            .orEmpty()
                            .mapNotNull { it.avatar.trim().ifBlank { null } }
                            .take(3)
                        if (userAvatars.isNotEmpty()) {
                            // The negative spacing makes the avatars overlap by 8dp, and the white
                            // border on each keeps them visually apart.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy((-8).dp),
                            ) {
                                userAvatars.forEach { avatarUrl ->
                                    AsyncImage(
                                        model = avatarUrl,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(24.dp)
                                            .clip(CircleShape)
                                            .border(1.5.dp, Color.White, CircleShape),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                            }
                            // The spacer belongs inside the if block, so without avatars the count
                            // text starts flush left with no gap.
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Text(
                            text = "已有${activity.current_participants}人参加/共${activity.max_participants}个席位",
                            fontSize = 12.sp,
                            color = Color(0xFF666666),
                        )

                        // The weighted spacer takes all the remaining width, which pushes the
                        // button to the right end of the row.
                        Spacer(modifier = Modifier.weight(1f))

                        // 报名按钮
                        val btnText = when {
                            // Registered is checked before ended, so an activity that is both
                            // shows "已报名" rather than "已截止".
                            isRegistered -> "已报名"
                            isRegistrationEnded -> "已截止"
                            else -> "报名"
                        }
                        // Only an open, unregistered activity gets the orange gradient; the other
                        // two states use a two-stop gradient of the same gray, so the same
                        // Brush-based background can draw a solid color.
                        val gradient = if (!isRegistered && !isRegistrationEnded) {
                            Brush.horizontalGradient(listOf(Color(0xFFFF9800), Color(0xFFFF5722)))
                        } else {
                            Brush.horizontalGradient(listOf(Color(0xFF666666), Color(0xFF666666)))
                        }

                        Box(
                            modifier = Modifier
                                .height(30.dp)
                                .clip(CircleShape)
                                .background(gradient)
                                .clickable {
                                    // The click keeps the same order as the label, so the toast
                                    // always matches the text the user sees.
                                    if (isRegistered) {
                                        CustomToast.info(context, "您已报名")
                                    } else if (isRegistrationEnded) {
                                        CustomToast.info(context, "报名已截止")
                                    } else {
                                        // Only this branch leaves the screen; the other two states
                                        // just show a toast.
                                        onNavigate(Routes.registrationInfo(activity.activity_id))
                                    }
                                }
                                .padding(horizontal = 16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = btnText,
                                fontSize = 13.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps a known English status code to its Chinese label and draws it in a small amber tag with
 * white 10sp text. Any other string, including a label that is already localized, is shown
 * unchanged, so an unknown code appears as raw text rather than failing.
 */
@Composable
fun StatusTag(status: String) {
    val text = when (status) {
        "published" -> "已发布"
        "approved" -> "已通过"
        "reviewing" -> "审核中"
        "draft" -> "草稿"
        "pending" -> "待处理"
        "ongoing" -> "进行中"
        "ended" -> "已结束"
        "completed" -> "已完成"
        "cancelled" -> "已取消"
        "rejected" -> "已拒绝"
        "archived" -> "已归档"
        else -> status
    }
    Surface(
        modifier = Modifier.padding(3.dp),
        color = Color(0xFFFFC107),
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 10.sp,
        )
    }
}
