/*
 * Shows a pull-to-refresh, two-column grid with two fixed entry cards at the top, then paged
 * program cards from CommunitySpringGalaViewModel, then either an empty message or a load-more
 * footer. The screen reads the view model's state fields directly on each composition. It
 * refreshes whenever refreshKey changes and requests the next page when scrolling nears the end.
 * Every navigation leaves through onNavigate as a route string, and vote results and refresh
 * errors are shown as toasts.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.R
import com.fenvovel.mryq.utils.CustomToast
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.PublishRoutes

@Composable
fun CommunitySpringGalaTabScreen(
    refreshKey: Int = 0,
    onNavigate: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // reuses the same paging state instead of starting over.
    val viewModel: CommunitySpringGalaViewModel = viewModel()
    val programs = viewModel.programs
    val isRefreshing = viewModel.isRefreshing
    val isLoadingMore = viewModel.isLoadingMore
    val hasMore = viewModel.hasMore
    val refreshError = viewModel.refreshError
    val context = LocalContext.current
    val gridState = rememberLazyGridState()

    // Keyed on refreshKey, so it runs once on first composition and again each time the caller
    // passes a different value; repeating the same value does nothing.
    LaunchedEffect(refreshKey) {
        viewModel.refresh()
    }
    // Keyed on the error value, so one message toasts once until the value changes; null or blank
    // errors show nothing.
    LaunchedEffect(refreshError) {
        refreshError?.takeIf { it.isNotBlank() }?.let { CustomToast.failure(context, it) }
    }

    // Load the next page once the last visible item is within 3 of the end
    val shouldLoadMore by remember(isLoadingMore, hasMore, programs, gridState) {
        // The view-model values are captured as plain values, so the remember keys rebuild this
        // block when they change, while derivedStateOf re-reads layoutInfo on scroll. The two
        // entry cards and the footer count in totalItems: with 10 programs the total is 2 + 10 + 1
        // = 13, so loading starts once index 10 is visible.
        derivedStateOf {
            val layoutInfo = gridState.layoutInfo
            val totalItems = layoutInfo.totalItemsCount
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            !isLoadingMore && hasMore && programs.isNotEmpty() && totalItems > 0 && lastVisibleIndex >= totalItems - 3
        }
    }

    // Reacts only to changes of the Boolean, so each false-to-true transition calls loadMore once;
    // staying true triggers nothing more.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            viewModel.loadMore()
        }
    }

    // Pulling calls refresh directly, separately from refreshKey, and isRefreshing alone drives
    // the indicator.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
        modifier = modifier
            .fillMaxSize()
            .background(GalaPageBg),
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The two entry cards are always the first two items and fill one row, which offsets
            // every program's grid index by two.
            item { galaRecommendEntry(onNavigate) }
            item { galaMemberEntry(onNavigate) }

            if (programs.isNotEmpty()) {
                // Keying by program id keeps item state attached to the right program when pages
                // are appended or replaced; ids must be unique in the list, since a lazy grid
                // rejects duplicate keys.
                items(
                    items = programs,
                    key = { it.id },
                ) { program ->
                    galaProgramItem(
                        program = program,
                        onNavigate = onNavigate,
                        viewModel = viewModel,
                        context = context,
                    )
                }
            }

            // The empty message spans both columns and is hidden while refreshing, so it does not
            // flash during a pull or the first load.
            if (!isRefreshing && programs.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    GalaProgramEmpty("暂无可展示的社区春晚内容")
                }
            }

            // The footer appears only with at least one program, so it and the empty message are
            // never shown together.
            if (!isRefreshing && programs.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    loadMoreFooter(isLoadingMore, hasMore)
                }
            }
        }
    }
}

/** 推荐入口：点卡片进社区春晚，点按钮去上传节目。 */
@Composable
private fun galaRecommendEntry(onNavigate: (String) -> Unit) {
    GalaTabRecommendCard(
        onCardClick = { onNavigate(InterestRoutes.COMMUNITY_SPRING_GALA) },
        onButtonClick = { onNavigate(PublishRoutes.PUBLISH_EVENING_PROGRAM) },
    )
}

/** 会员入口：卡片与按钮都进会员权益页。 */
@Composable
private fun galaMemberEntry(onNavigate: (String) -> Unit) {
    GalaTabMemberCard(
        onCardClick = { onNavigate(InterestRoutes.PREMIUM_MEMBER) },
        onButtonClick = { onNavigate(InterestRoutes.PREMIUM_MEMBER) },
    )
}

/** 一张节目卡：点击进节目详情，按钮投票 / 取消投票，结果用 Toast 提示。 */
@Composable
private fun galaProgramItem(
    program: ProgramItem,
    onNavigate: (String) -> Unit,
    viewModel: CommunitySpringGalaViewModel,
    context: Context,
) {
    // The vote callback maps its result to a toast: failure gives the failure text, success with
    // status "liked" gives the vote text, and success with any other status is treated as a
    // cancelled vote.
    ChunWanSearchProgramCard(
        item = program,
        onClick = { onNavigate(InterestRoutes.communitySpringGalaDetail(program.id)) },
        onVote = {
            viewModel.vote(program.id) { success, newStatus ->
                val message = when {
                    !success -> "投票失败"
                    newStatus == "liked" -> "投票成功"
                    else -> "已取消投票"
                }
                CustomToast.info(context, message)
            }
        },
    )
}

/** 无节目时的占位文字。 */
@Composable
private fun GalaProgramEmpty(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 60.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color(0xFF999999), fontSize = 14.sp)
    }
}

/** 列表底部：加载中 / 上拉加载更多 / 到底了。 */
@Composable
private fun loadMoreFooter(isLoadingMore: Boolean, hasMore: Boolean) {
    // Loading takes priority, so the loading text shows even when hasMore is false; endHint is set
    // only when nothing is loading and no pages remain.
    LoadMoreRow(
        text = when {
            isLoadingMore -> "正在加载更多..."
            hasMore -> "上拉加载更多"
            else -> "没有更多了"
        },
        loading = isLoadingMore,
        endHint = !isLoadingMore && !hasMore,
    )
}

/**
 * Both the whole card and the inner button are clickable; the button's own handler takes its taps,
 * and the card handler takes the rest. The image fills the width with its top corners clipped, and
 * its height follows its aspect ratio.
 */
@Composable
private fun GalaTabRecommendCard(
    onCardClick: () -> Unit,
    onButtonClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onCardClick),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
        ) {
            Image(
                painter = painterResource(R.drawable.cw_tab1),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
        ) {
            GalaOutlineActionButton(
                "我要上传节目",
                onButtonClick,
                Modifier.fillMaxWidth(),
            )
        }
        GalaCardBrandFooter(
            R.drawable.sqtx,
            "全国社区春晚",
            Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
        )
    }
}

/**
 * Uses the same layout as the recommend card with a different image, a filled button and a
 * different footer, so both grid cells share one structure.
 */
@Composable
private fun GalaTabMemberCard(
    onCardClick: () -> Unit,
    onButtonClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onCardClick),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
        ) {
            Image(
                painter = painterResource(R.drawable.cw_tab2),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
        ) {
            GalaFilledActionButton(
                "查看权益并开通",
                onButtonClick,
                Modifier.fillMaxWidth(),
            )
        }
        GalaCardBrandFooter(
            R.drawable.d_logo,
            "示例品牌",
            Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
        )
    }
}

/**
 * Previews render the cards alone with no-op callbacks, needing no view model or navigation.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
private fun GalaTabRecommendCardPreview() {
    GalaTabRecommendCard(onCardClick = {}, onButtonClick = {})
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
private fun GalaTabMemberCardPreview() {
    GalaTabMemberCard(onCardClick = {}, onButtonClick = {})
}
