/*
 * Renders the community gala screen as a two-column grid: a full-width hero banner with the days
 * left, a full-width row for the user's own program, one card per program, and a full-width paging
 * footer. All data comes from CommunitySpringGalaViewModel. The screen refreshes when it first
 * composes, whenever id changes, and on pull-to-refresh, and it calls loadMore when the last
 * visible item comes within three items of the end. Votes go through viewModel.vote and each
 * result is shown as a toast. GalaProgramStatsBar formats view, like and share counts for one
 * ProgramItem.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * id serves only as the key that restarts the initial refresh, showHeader toggles the nav bar, and
 * modifier is applied to the Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunitySpringGalaScreen(
    id: Int = 0,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    showHeader: Boolean = true,
    modifier: Modifier = Modifier
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // keeps the same program list and paging flags.
    val viewModel: CommunitySpringGalaViewModel = viewModel()
    val programs = viewModel.programs
    val myProgram = viewModel.myProgram
    val isRefreshing = viewModel.isRefreshing
    val isLoadingMore = viewModel.isLoadingMore
    val hasMore = viewModel.hasMore
    val context = LocalContext.current
    val gridState = rememberLazyGridState()
    // The count is computed once, when the screen enters composition, so it does not change while
    // the screen stays open across midnight.
    val daysUntilDeadline = remember { springGalaDaysUntilDeadline() }

    // Keyed on id, so a new id restarts the effect and reloads from the first page.
    LaunchedEffect(id) {
        viewModel.refresh()
    }

    // Load the next page once the last visible item is within the last few items of the grid
    val shouldLoadMore by remember(isLoadingMore, hasMore, programs, gridState) {
        // The remember keys rebuild this derivedStateOf when the loading flags or the list change,
        // because those are captured plain values rather than state read inside the block.
        // Example: with 20 programs there are 23 items (hero, my-program row, 20 cards, footer),
        // so loading starts once the last visible index reaches 20.
        derivedStateOf {
            val layoutInfo = gridState.layoutInfo
            val totalItemsNumber = layoutInfo.totalItemsCount
            // The value is -1 when nothing is laid out yet, so the threshold check fails.
            val lastVisibleItemIndex = (layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1)
            val buffer = 3
            // Without the programs check, an empty list would still load: header, row and footer
            // make 3 items, the threshold becomes 0, and any visible item would meet it.
            !isLoadingMore && hasMore && programs.isNotEmpty() &&
                (totalItemsNumber > 0 && lastVisibleItemIndex >= totalItemsNumber - buffer)
        }
    }
    // The effect runs only when the boolean changes. If isLoadingMore turns true during a load,
    // the value drops to false and can rise again, so a short page near the end triggers a further
    // load.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            viewModel.loadMore()
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { if (showHeader) CommonNavBar("社区春晚", onBack) },
        containerColor = Color.White
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.White)
        ) {
            // Both columns and rows are spaced 12dp apart, and only the bottom content padding
            // keeps the footer clear of the edge.
            LazyVerticalGrid(
                state = gridState,
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 0.dp, vertical = 0.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // maxLineSpan stretches the banner across both columns instead of filling one
                // cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp)
                            .padding(bottom = 10.dp)
                    ) {
                        Box(modifier = Modifier.fillMaxWidth()) {
                            AsyncImage(
                                model = R.drawable.community_gala_hero,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .wrapContentHeight()
                                    .clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.FillWidth
                            )
                            Column(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(horizontal = 16.dp)
                            ) {
                                Text(
                                    text = "剩$daysUntilDeadline 天结束",
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "蛇跃虎现希望虎跃?",
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "都在社区春晚等你们",
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                    // This gap sits inside the same full-width item, below the banner column.
                    Spacer(modifier = Modifier.height(10.dp))
                }

                // This row also spans both columns, so program cards always start on a fresh line.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    MyProgramHallRow(program = myProgram, onNavigate = onNavigate)
                }

                // Keys must be unique within the grid, so two programs with the same id throw at
                // composition. Stable keys keep each card's state when pages are appended.
                items(programs, key = { it.id }) { item ->
                    ChunWanSearchProgramCard(
                        item = item,
                        onClick = { onNavigate(InterestRoutes.communitySpringGalaDetail(item.id)) },
                        onVote = {
                            viewModel.vote(item.id) { success, newStatus ->
                                val message = when {
                                    // Failure is checked first. A successful vote is reported as
                                    // liked only for the "liked" status, and any other status
                                    // counts as a cancelled vote.
                                    !success -> "投票失败"
                                    newStatus == "liked" -> "投票成功，小程序端仅统计前100票"
                                    else -> "已取消投票"
                                }
                                // The context captured from LocalContext is used here inside the
                                // callback, outside composition.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    // When no branch matches, because the list is empty and nothing is loading,
                    // the footer item stays but draws nothing.
                    when {
                        isLoadingMore -> LoadMoreRow(
                            text = "正在加载更多...",
                            loading = true,
                            endHint = false
                        )

                        hasMore && programs.isNotEmpty() -> LoadMoreRow(
                            text = "继续下滑加载更多",
                            loading = false,
                            endHint = false
                        )

                        !hasMore && programs.isNotEmpty() -> LoadMoreRow(
                            text = "没有更多内容了~",
                            loading = false,
                            endHint = true
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns the whole days left until a fixed last-millisecond-of-day instant in the device's
 * default time zone.
 */
private fun springGalaDaysUntilDeadline(): Int {
    val starting = Calendar.getInstance().apply {
        set(2026, Calendar.SEPTEMBER, 10, 23, 59, 59)
        set(Calendar.MILLISECOND, 999)
    }.timeInMillis
    // A negative difference means the deadline has passed.
    val diff = starting - System.currentTimeMillis()
    // toDays truncates, so 1 day 23 hours shows as 1 day. After the deadline the negative result
    // is clamped to 0.
    return TimeUnit.MILLISECONDS.toDays(diff).toInt().coerceAtLeast(0)
}

@Composable
fun GalaProgramStatsBar(
    item: ProgramItem,
    modifier: Modifier = Modifier
) {
    val viewCount = item.view_count
    // Like counts are chosen in order: like_count, then votes, then a non-null vote_count.
    // Example: like_count 0, votes 5 shows 5. If none is positive, like_count is shown as it is.
    val displayLikeCount = when {
        item.like_count > 0 -> item.like_count
        item.votes > 0 -> item.votes
        (item.vote_count ?: 0) > 0 -> item.vote_count ?: 0
        else -> item.like_count
    }
    // A null share count displays as 0.
    val shareCount = item.share_count ?: 0
    // All three counts share one line and are cut with an ellipsis when the width runs out.
    Text(
        text = "浏览:$viewCount  |  点赞:$displayLikeCount  |  分享:$shareCount",
        modifier = modifier.fillMaxWidth(),
        color = Color(0xFF666666),
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Renders the screen with its default arguments: id 0, no-op callbacks and the header shown.
 */
@Preview
@Composable
fun CommunitySpringGalaPreview() {
    CommunitySpringGalaScreen()
}
