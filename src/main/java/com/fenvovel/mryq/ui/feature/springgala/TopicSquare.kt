/*
 * Builds the topic square and topic discussion screens in Compose. Both are backed by
 * TopicSquareViewModel, whose state flows are collected as Compose state. On first composition
 * each screen asks the view model for topics, and the square also asks for hot topics. The refresh
 * and load-more callbacks of RefreshableStaggeredGrid call back into the same view model, so the
 * view model owns paging and the loading flags while the screens only render. Topics render
 * through TopicItemCard, which delegates to DiscussionItem, and hot topics render through
 * HotTopicRow.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.HotTopicItem
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.RefreshableStaggeredGrid

@Composable
fun TopicSquareScreen(
    modifier: Modifier = Modifier.fillMaxSize(),
    onBackClick: () -> Unit = {},
    onTopicClick: (topicId: String) -> Unit = {},
    onTagClick: (tagId: String) -> Unit = {},
    showNavBar: Boolean = false
) {
    val context = LocalContext.current
    // viewModel() with no key returns the instance held by the nearest ViewModelStoreOwner for
    // this class, so the state survives recomposition. TopicDiscussScreen under the same owner
    // gets this same instance.
    val viewModel: TopicSquareViewModel = viewModel()

    val tags by viewModel.tags.collectAsState()
    val topics by viewModel.topics.collectAsState()
    val hotTopics by viewModel.hotTopics.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()


    // Index into tags that picks the tag id sent on refresh; it starts at 0, so refresh filters by
    // the first tag whenever tags are loaded.
    var selectedTagIndex by remember { mutableStateOf(0) }

    // Keyed on Unit, these initial loads run once when the screen enters composition, not on
    // recomposition; the first call passes no tag id.
    LaunchedEffect(Unit) {
        viewModel.getTopics()
        viewModel.getHotTopics()
    }


    Column(
        modifier = modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部导航栏（如果需要独立显示）
        if (showNavBar) {
            // Title and back callback are passed positionally; the bar appears only when
            // showNavBar is true.
            CommonNavBar(
                "参与话题",
                onBackClick
            )
        }

        // Refresh reloads topics and then hot topics. Load-more is wrapped in remember(viewModel),
        // so the grid receives the same lambda across recompositions while the view model stays
        // the same. isEmpty follows topics only, so hot topics do not count toward it.
        RefreshableStaggeredGrid(
            isRefreshing = isRefreshing,
            onRefresh = {
                viewModel.getTopics(
                    if (tags.isNotEmpty() && selectedTagIndex < tags.size) {
                        // Reached only when tags has an entry at selectedTagIndex; with 3 tags and
                        // index 0, this is the first tag's id.
                        tags[selectedTagIndex].id
                    } else {
                        // Empty tags, or an index past the end, sends null as the tag id.
                        null
                    }
                )
                viewModel.getHotTopics()
            },
            isLoadingMore = isLoadingMore,
            onLoadMore = remember(viewModel) { { viewModel.loadMore() } },
            hasMore = hasMore,
            isEmpty = topics.isEmpty(),
            cells = StaggeredGridCells.Fixed(1),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(0.dp, 10.dp),
            verticalSpacing = 0.dp,
        ) {
            // All hot topics sit inside one full-line item as a plain Column, so they are composed
            // together rather than lazily one row each, and they appear above the topic list.
            if (hotTopics.isNotEmpty()) {
                item(span = StaggeredGridItemSpan.FullLine) {
                    Column {
                        hotTopics.forEach { hotTopic ->
                            HotTopicRow(hotTopic, onTopicClick)
                        }
                    }
                }
            }
            // The placeholder is hidden while a refresh runs. If the list is empty during a
            // refresh, the else branch emits only the zero-height divider and no cards.
            if (topics.isEmpty() && !isRefreshing) {
                item(span = StaggeredGridItemSpan.FullLine) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("暂无内容", color = Color(0xff444444), fontSize = 14.sp)
                    }
                }
            } else {
                // A full-width item of zero height and unspecified color, so it takes no visible
                // space while verticalSpacing is 0.dp.
                item(span = StaggeredGridItemSpan.FullLine) { Divider(color = Color.Unspecified, height = 0.dp) }
                // Each topic is its own lazy item; with Fixed(1) cells, every card fills the
                // single column.
                items(topics.size) { index ->
                    TopicItemCard(
                        item = topics[index],
                        onClick = onTopicClick,
                        onTagClick = onTagClick
                    )
                }
            }
        }
    }
}

@Composable
fun TopicDiscussScreen(
    modifier: Modifier = Modifier.fillMaxSize(),
    onBackClick: () -> Unit = {},
    onTopicClick: (topicId: String) -> Unit = {},
    onTagClick: (tagId: String) -> Unit = {}
) {
    // Same view model lookup as the square screen, but only topics and their paging flags are
    // collected; hot topics and tags are not shown here.
    val viewModel: TopicSquareViewModel = viewModel()

    val topics by viewModel.topics.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()

    // Loads topics once on entering composition, with no tag argument.
    LaunchedEffect(Unit) {
        viewModel.getTopics()
    }

    Column(
        modifier = modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CommonNavBar(
            "大家都在讨论",
            onBackClick
        )

        // Unlike the square screen, refresh reloads topics only. The load-more lambda is not
        // remembered, so a new instance is passed on each recomposition.
        RefreshableStaggeredGrid(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.getTopics() },
            isLoadingMore = isLoadingMore,
            onLoadMore = { viewModel.loadMore() },
            hasMore = hasMore,
            isEmpty = topics.isEmpty(),
            cells = StaggeredGridCells.Fixed(1),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(0.dp, 10.dp),
            verticalSpacing = 0.dp,
        ) {
            // Same empty-state rule as the square screen: the message shows only when there are no
            // topics and no refresh is running.
            if (topics.isEmpty() && !isRefreshing) {
                item(span = StaggeredGridItemSpan.FullLine) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("暂无内容", color = Color(0xff444444), fontSize = 14.sp)
                    }
                }
            } else {
                items(topics.size) { index ->
                    TopicItemCard(
                        item = topics[index],
                        onClick = onTopicClick,
                        onTagClick = onTagClick
                    )
                }
            }
        }
    }
}

/**
 * Shows one hot topic as a clickable row: an icon, a title clipped to two lines, then participant
 * and content counts. Clicking passes the item's topic_id to onClick.
 */
@Composable
private fun HotTopicRow(
    item: HotTopicItem,
    onClick: (topicId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier
            .fillMaxWidth()
            .clickable { onClick(item.topic_id) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Top padding of 2.dp nudges the 20.dp icon down toward the title's first line, since the
        // row aligns its children to the top.
        Image(
            modifier = Modifier
                .padding(top = 2.dp)
                .size(20.dp),
            painter = painterResource(R.drawable.qy_ht),
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(8.dp))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                item.title, color = androidx.compose.ui.graphics.Color(0xff333333),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Counts of 10000 or more are shown in units of 万 with one decimal. For example,
                // 12345 becomes 1.2345 and prints as 1.2万, and 10000 prints as 1.0万, while 9999
                // prints as 9999.
                Text(
                    "${if (item.stats.view_count >= 10000) String.format("%.1f万", item.stats.view_count / 10000.0) else item.stats.view_count.toString()}人参与讨论",
                    color = androidx.compose.ui.graphics.Color(0xff444444),
                    fontSize = 12.sp
                )
                Spacer(Modifier.width(8.dp))
                // Light grey bar separating the two counts, with an 8.dp spacer on either side.
                Text("|", color = androidx.compose.ui.graphics.Color(0xffeeeeee), fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    "${item.stats.comment_count}篇内容",
                    color = androidx.compose.ui.graphics.Color(0xff444444),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Lays out a TopicItem like HotTopicRow, but reads view_count and comment_count straight from the
 * item and uses a black title. It also adds up to four cover images below the counts.
 */
@Composable
private fun DiscussionItem(
    item: TopicItem,
    onClick: (topicId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier
            .fillMaxWidth()
            .clickable { onClick(item.topic_id) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Image(
            modifier = Modifier
                .padding(top = 2.dp)
                .size(20.dp),
            painter = painterResource(R.drawable.qy_ht),
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(8.dp))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                item.title, color = androidx.compose.ui.graphics.Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same 万 formatting as HotTopicRow, applied to item.view_count.
                Text(
                    "${if (item.view_count >= 10000) String.format("%.1f万", item.view_count / 10000.0) else item.view_count.toString()}人参与讨论",
                    color = androidx.compose.ui.graphics.Color(0xff444444),
                    fontSize = 12.sp
                )
                Spacer(Modifier.width(8.dp))
                Text("|", color = androidx.compose.ui.graphics.Color(0xffeeeeee), fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    "${item.comment_count}篇内容",
                    color = androidx.compose.ui.graphics.Color(0xff444444),
                    fontSize = 12.sp
                )
            }

            // cover holds comma-separated URLs. A null or empty cover yields no images, blank
            // pieces are dropped and at most four are kept; for example, "a,,b, " becomes [a, b].
            val imageUrls: List<String> = item.cover
                ?.takeIf { it.isNotEmpty() }
                ?.split(",")
                ?.filter { it.isNotBlank() }
                ?.take(4)
                ?: emptyList()

            if (imageUrls.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // Weights across the row always sum to four. With two URLs, two images and two
                // empty spacers share the row, so each image is about a quarter of the width after
                // the 8.dp gaps.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each image takes weight 1 and is made square by aspectRatio(1f), then
                    // cropped into rounded 8.dp corners.
                    imageUrls.forEach { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = "Topic image",
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // Keep image cells the same width when there are fewer than 4 images
                    repeat(4 - imageUrls.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Full-width box of the given height filled with the given color; used here as a separator item.
 */
@Composable
internal fun Divider(color: Color, height: Dp) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(color)
    )
}

/**
 * Entry point for a topic card that renders through DiscussionItem, passing item, onClick and
 * modifier.
 */
@Composable
internal fun TopicItemCard(
    item: TopicItem,
    onClick: (topicId: String) -> Unit,
    onTagClick: (tagId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    DiscussionItem(item, onClick, modifier)
}

/**
 * Renders TopicSquareScreen with its defaults: no-op callbacks, a full-size modifier and no nav
 * bar.
 */
@Preview(showBackground = true)
@Composable
fun TopicSquarePreview() {
    TopicSquareScreen()
}
