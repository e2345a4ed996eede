/*
 * Renders the body of a course detail screen from state handed in by the caller: an optional share
 * bottom sheet, then a loading screen, a scrollable course page, or an error or empty placeholder.
 * Share actions launch coroutines on the supplied scope. Sheet visibility and the selected tab
 * live in MutableState objects owned outside this class, so writing them here triggers
 * recomposition. The caller builds an instance with current state and calls it with scaffold
 * padding.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.components.LoadingScreen
import com.fenvovel.mryq.ui.components.ShareBottomSheet
import com.fenvovel.mryq.utils.CustomToast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one snapshot of screen state. Only showShareSheet and selectedTab are mutable, and this
 * class writes to them directly.
 */
internal class CourseDetailScreenContent(
    private val course: InterestCourseItem?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val isLoading: Boolean,
    private val onNavigate: (String) -> Unit,
    private val viewModel: CourseDetailViewModel,
    private val showShareSheet: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
    private val error: String?,
    private val id: String
) {
    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The sheet is emitted before the content branch, so it can appear over the loading,
        // course or placeholder view alike.
        if (showShareSheet.value) {
            ShareBottomSheet(
                visible = true,
                onDismiss = { showShareSheet.value = false },
                onWechatFriend = {
                    if (course != null) {
                        // The share runs asynchronously, so the sheet is hidden at once without
                        // waiting for the launched share to finish.
                        scope.launch {
                            shareToWechatFriend(context, course)
                        }
                        showShareSheet.value = false
                    } else {
                        CustomToast.failure(context, "暂无可分享内容")
                        showShareSheet.value = false
                    }
                },
                onMoments = {
                    if (course != null) {
                        scope.launch {
                            shareToMoments(context, course)
                        }
                        showShareSheet.value = false
                    } else {
                        CustomToast.failure(context, "暂无可分享内容")
                        showShareSheet.value = false
                    }
                },
                onCard = {
                    if (course != null) {
                        // Unlike the friend and moments actions, the card action never sets
                        // showShareSheet to false, so the sheet stays visible afterwards.
                        scope.launch {
                            shareCard(context, course)
                        }
                    } else {
                        CustomToast.failure(context, "暂无可分享内容")
                    }
                },
                wechatFriendLabel = "微信好友",
                momentsLabel = "朋友圈"
            )
        }

        // Branch priority is loading first, then a present course, then the placeholder. A null
        // course that is not loading falls through to the placeholder.
        if (isLoading) {
            LoadingScreen()
        } else if (course != null) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF7F7F7))
                    .padding(paddingValues)
            ) {
                item {
                    // run { invoke() } calls the header's no-argument invoke. The other items
                    // below are instead called with the LazyItemScope this.
                    CourseHeaderItemContent(course = course, onNavigate = onNavigate).run { invoke() }
                }
                item {
                    // The tabs write selectedTab, which re-runs this block and switches the item
                    // chosen below.
                    CourseTabsItem(selectedTab = selectedTab)(this)
                }
                // Tab 0 shows the course content; any other index shows the directory.
                if (selectedTab.value == 0) {
                    item {
                        CourseContentItem(course = course)(this)
                    }
                } else {
                    item {
                        CourseDirectoryItem(course = course, onNavigate = onNavigate)(this)
                    }
                }
                // The more-courses list is appended after either tab's item.
                item {
                    MoreCoursesItem(viewModel = viewModel, onNavigate = onNavigate)(this)
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF7F7F7))
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                // A retry is offered only when isTimeoutError accepts the error string. Any other
                // outcome shows the empty state.
                if (isTimeoutError(error)) {
                    // Retry asks the view model to fetch the course again with the same id this
                    // screen was built with.
                    NetworkErrorState(onRetry = { viewModel.fetchCourseDetail(id) })
                } else {
                    WenbanEmptyState(modifier = Modifier.fillMaxSize(), title = "暂无课程")
                }
            }
        }
    }
}
