/*
 * Builds a Compose search page that switches between two states held in SearchScreen: an initial
 * panel of saved history and fixed suggestions, and a results panel for the submitted keyword.
 * Typing only edits the field text. A keyword reaches the results only through submitSearch, which
 * trims it, records it in SearchHistoryStore and flips showResults. The results panel asks
 * SearchViewModel for items when the keyword or tab changes, and shows a loading, empty or grid
 * state from the model's feedItems and isLoading. Back, from the system or from the top bar, first
 * leaves the results state and only then calls onBack.
 */
package com.fenvovel.mryq.ui.feature.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.R
import com.fenvovel.mryq.model.SquareFeedDisplayType
import com.fenvovel.mryq.ui.components.BasicTextFieldDecorationBox
import com.fenvovel.mryq.ui.components.DiscoveryCategoryTabs
import com.fenvovel.mryq.ui.components.WenbanEmptyState

/**
 * Shared accent for the loading spinner in the results panel and the text cursor in the search
 * field.
 */
private val SearchAccent = Color(0xFFFD6D03)
/**
 * Tab titles for the results panel; the selected position in this list, 0 through 5, is the tab
 * argument that SearchViewModel.search receives.
 */
private val SearchResultTabs = listOf("综合", "视频", "活动", "课程", "图文", "动态")

/**
 * Hosts the search page. onBack leaves the page, and onNavigate is handed down to the result
 * cards; it defaults to a no-op so previews need not supply it.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // Text and mode use rememberSaveable, so they survive activity recreation. The history list
    // does not, and is loaded from storage again whenever this composable enters composition anew.
    var searchText by rememberSaveable { mutableStateOf("") }
    var showResults by rememberSaveable { mutableStateOf(false) }
    // Loaded once per composition lifetime. After that the list is replaced only by the value
    // returned from SearchHistoryStore.add, or by an empty list after clear, so the screen never
    // rereads storage on its own.
    var historyList by remember { mutableStateOf(SearchHistoryStore.load(context)) }

    // 点击系统返回时，先退出结果页回到初始态，而不是直接退回上层页面。
    BackHandler {
        if (showResults) {
            showResults = false
        } else {
            onBack()
        }
    }

    // Shared by the search button, history chips and suggestions, and the default argument reads
    // searchText at call time. A keyword of "  tea " is trimmed to "tea", written back into the
    // field, stored in history and shown in results. A blank or whitespace-only keyword changes
    // nothing and leaves the initial panel up.
    fun submitSearch(keyword: String = searchText) {
        val key = keyword.trim()
        if (key.isNotBlank()) {
            searchText = key
            // add returns the updated list, which replaces the in-memory copy so the chips match
            // what was stored without another load.
            historyList = SearchHistoryStore.add(context, key)
            showResults = true
        }
    }

    // Fixed suggestion keywords, built once and kept across recompositions.
    val suggestions = remember {
        listOf("麻将", "扑克", "滋补药酒", "织毛衣", "吹葫芦丝", "社区义诊")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        // The top-bar back arrow repeats the BackHandler rule, so both paths behave alike: from
        // results it returns to the initial panel with the keyword still in the field.
        SearchTopBarContent(
            searchText = searchText,
            onSearchTextChange = { searchText = it },
            onBack = {
                if (showResults) {
                    showResults = false
                } else {
                    onBack()
                }
            },
            onSearch = { submitSearch() }
        )
        // Setting showResults back to false removes SearchResultsSection from composition. Its
        // saveable tab and filter choices then start again at 0 the next time results are shown.
        if (showResults) {
            SearchResultsSection(
                keyword = searchText,
                onSearch = onNavigate
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                Spacer(modifier = Modifier.height(20.dp))
                // Clearing wipes both storage and the in-memory list. Tapping a chip resubmits
                // that entry, so it goes through SearchHistoryStore.add again.
                SearchHistorySection(
                    list = historyList,
                    onClear = {
                        SearchHistoryStore.clear(context)
                        historyList = emptyList()
                    },
                    onHistoryClick = { history ->
                        submitSearch(history)
                    }
                )
                Spacer(modifier = Modifier.height(24.dp))
                SearchSuggestionSection(
                    list = suggestions,
                    onSuggestionClick = { suggestion ->
                        submitSearch(suggestion)
                    }
                )
            }
        }
    }
}

/**
 * Shows the tabbed results for keyword. vm defaults to the ViewModel from the nearest
 * ViewModelStoreOwner, so it outlives this composable while that owner lives. onSearch is the
 * navigation callback passed to every card.
 */
@Composable
private fun SearchResultsSection(
    keyword: String,
    onSearch: (String) -> Unit,
    vm: SearchViewModel = viewModel()
) {
    // Tab and filter picks are saveable ints. sortIndex, distanceIndex and timeIndex are each an
    // index into an option list built in SearchFilterPanel.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var filtersExpanded by rememberSaveable { mutableStateOf(false) }
    var sortIndex by rememberSaveable { mutableIntStateOf(0) }
    var distanceIndex by rememberSaveable { mutableIntStateOf(0) }
    var timeIndex by rememberSaveable { mutableIntStateOf(0) }
    // Recomputed only when keyword changes; cards receive this normalized form for highlighting.
    val highlightKeyword = remember(keyword) { normalizeSearchKeyword(keyword) }

    // Keyed on keyword and selectedTab, so the call repeats only when one of them changes.
    // Switching from tab 0 to tab 1 calls vm.search(keyword, 1) once; other recompositions do not
    // call it again.
    LaunchedEffect(keyword, selectedTab) {
        vm.search(keyword, selectedTab)
    }

    val items = vm.feedItems
    val isLoading = vm.isLoading
    // An empty list counts as a no-results state only after loading ends. While loading with no
    // items, the spinner branch below takes over instead.
    val emptyResult = items.isEmpty() && !isLoading
    // Both conditions require an empty list, so the page is white whenever items is empty, loading
    // or not, and grey once any item exists. For example, 0 items while loading gives white, and 3
    // items while loading gives grey.
    val pageBackground = if (emptyResult || (isLoading && items.isEmpty())) {
        Color.White
    } else {
        Color(0xFFF6F6F6)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Picking a tab also collapses the filter panel, and the new index restarts the search
            // effect above.
            DiscoveryCategoryTabs(
                selectedIndex = selectedTab,
                onTabSelected = {
                    selectedTab = it
                    filtersExpanded = false
                },
                filtersExpanded = filtersExpanded,
                onFiltersExpandedChange = { filtersExpanded = it },
                tabTitles = SearchResultTabs
            )

            // The panel sits above the results area in the Column, so it pushes that area down
            // instead of overlapping it.
            if (filtersExpanded) {
                SearchFilterPanel(
                    sortIndex = sortIndex,
                    distanceIndex = distanceIndex,
                    timeIndex = timeIndex,
                    onSortChange = { sortIndex = it },
                    onDistanceChange = { distanceIndex = it },
                    onTimeChange = { timeIndex = it }
                )
            }

            // weight(1f) gives this box the height left after the tabs and any open panel, and the
            // box also bounds the dimming overlay below.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                when {
                    // The spinner shows only when a load has nothing on screen. When items already
                    // exist and a new load starts, this branch is skipped and the current grid
                    // stays visible.
                    isLoading && items.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = SearchAccent)
                        }
                    }

                    // Reached only when items is empty and isLoading is false.
                    emptyResult -> WenbanEmptyState(
                        modifier = Modifier.fillMaxSize(),
                        title = "暂无相关搜索结果",
                        subtitle = "您可尝试更换关键词",
                        containerTopPadding = 0.dp,
                        imageTitleGap = 8.dp
                    )

                    else -> LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 10.dp, end = 10.dp, top = 10.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each key joins displayType and id, so one id may appear under two
                        // display types. A repeated pair within the list would break
                        // LazyVerticalGrid's rule that keys are unique.
                        items(
                            count = items.size,
                            key = { index ->
                                val it = items[index]
                                "${it.displayType}_${it.id}"
                            },
                            contentType = SearchResultsContentTypeLookup(SearchResultsNullKey, items)
                        ) { index ->
                            // Every card hands the item's route to onSearch.
                            SearchResultsItem(items, { onSearch(it as String) }, highlightKeyword)(this, index)
                        }
                    }
                }

                // Declared after the content in the same Box, so it draws on top of the grid,
                // spinner or empty state and takes their taps. Tapping the dimmed area collapses
                // the panel without a ripple.
                if (filtersExpanded) {
                    val overlayInteraction = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(Color(0x99000000))
                            .clickable(
                                indication = null,
                                interactionSource = overlayInteraction
                            ) { filtersExpanded = false }
                    )
                }
            }
        }
    }
}

/**
 * Lays out three option groups. Each group reports the tapped index through its own callback, and
 * the caller stores it.
 */
@Composable
private fun SearchFilterPanel(
    sortIndex: Int,
    distanceIndex: Int,
    timeIndex: Int,
    onSortChange: (Int) -> Unit,
    onDistanceChange: (Int) -> Unit,
    onTimeChange: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(bottom = 8.dp)
    ) {
        SearchFilterGroup(
            title = "排序依据",
            options = listOf("综合排序", "最多转发", "最新发布", "最多点赞", "最多收藏"),
            selectedIndex = sortIndex,
            onSelected = onSortChange
        )
        SearchFilterGroup(
            title = "距离",
            options = listOf("不限", "1公里", "3公里", "5公里"),
            selectedIndex = distanceIndex,
            onSelected = onDistanceChange
        )
        SearchFilterGroup(
            title = "时间",
            options = listOf("不限", "一天内", "一周内", "半年内"),
            selectedIndex = timeIndex,
            onSelected = onTimeChange
        )
    }
}

/**
 * Renders one labelled group of chips. A chip counts as selected when its position equals
 * selectedIndex, so an index outside options, such as 7 for a four-item list, leaves every chip
 * unselected.
 */
@Composable
private fun SearchFilterGroup(
    title: String,
    options: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Text(
            text = title,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            color = Color(0xFF666666)
        )
        Spacer(modifier = Modifier.height(10.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            options.forEachIndexed { index, option ->
                val selected = index == selectedIndex
                // An unselected chip keeps a zero-width transparent border, so only the selected
                // chip shows an outline. The selected chip is white with a dark outline, and the
                // rest are light grey.
                Surface(
                    modifier = Modifier.clickable { onSelected(index) },
                    shape = RoundedCornerShape(4.dp),
                    color = if (selected) Color.White else Color(0xFFF5F5F5),
                    border = BorderStroke(
                        width = if (selected) 1.dp else 0.dp,
                        color = if (selected) Color(0xFF333333) else Color.Transparent
                    )
                ) {
                    Text(
                        text = option,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color(0xFF333333)
                    )
                }
            }
        }
    }
}

/**
 * Public top bar. The field is fully controlled by searchText and onSearchTextChange. onSearch is
 * called only from the trailing search label, because nothing here wires the keyboard action to
 * it.
 */
@Composable
fun SearchTopBarContent(
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    onBack: () -> Unit,
    onSearch: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // remember keeps one interaction source per call site across recompositions; with
        // indication null, the tap gives no ripple.
        val backInteraction = remember { MutableInteractionSource() }
        Image(
            painter = painterResource(R.drawable.back_left),
            contentDescription = "返回",
            modifier = Modifier
                .size(24.dp)
                .clickable(
                    interactionSource = backInteraction,
                    indication = null
                ) { onBack() }
        )
        Spacer(modifier = Modifier.width(10.dp))

        // The border follows the same 8dp rounded shape as the clip. weight(1f) lets this box take
        // all the width left after the back icon and spacer.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFFE5E5E5), RoundedCornerShape(8.dp))
                .background(Color.White)
                .padding(start = 12.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the field take the row's free width, so the trailing search label
            // keeps its natural size. The hint appears only while searchText has no characters.
            BasicTextField(
                value = searchText,
                onValueChange = onSearchTextChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(
                    fontSize = 14.sp,
                    color = Color(0xFF333333)
                ),
                cursorBrush = SolidColor(SearchAccent),
                decorationBox = { inner ->
                    BasicTextFieldDecorationBox(
                        showHintWhenEmpty = searchText.isEmpty(),
                        hint = { SearchTextPlaceholder() },
                        innerTextField = inner
                    )
                }
            )
            val searchInteractionSource = remember { MutableInteractionSource() }
            Text(
                text = "搜索",
                modifier = Modifier.clickable(
                    interactionSource = searchInteractionSource,
                    indication = null
                ) { onSearch() },
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333)
            )
        }
    }
}

/**
 * Draws the header with a clear icon, then either a placeholder line or the chips. The clear icon
 * stays tappable even when the list is already empty.
 */
@Composable
private fun SearchHistorySection(
    list: List<String>,
    onClear: () -> Unit,
    onHistoryClick: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "历史记录",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333)
        )
        val trashInteractionSource = remember { MutableInteractionSource() }
        Image(
            painter = painterResource(R.drawable.trash),
            contentDescription = "清空历史",
            modifier = Modifier
                .size(18.dp)
                .clickable(
                    interactionSource = trashInteractionSource,
                    indication = null
                ) { onClear() }
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
    // The early return skips the chip row, so an empty list shows only the placeholder text under
    // the header.
    if (list.isEmpty()) {
        Text(
            text = "暂无历史记录",
            fontSize = 13.sp,
            color = Color(0xFFCCCCCC)
        )
        return
    }
    SearchHistoryFlowRow(
        historyList = list,
        onHistoryClick = onHistoryClick
    )
}

/**
 * Lays the entries out in the order given and wraps onto new lines as width runs out. Tapping an
 * entry passes its exact text to onHistoryClick.
 */
@Composable
private fun SearchHistoryFlowRow(
    historyList: List<String>,
    onHistoryClick: (String) -> Unit
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        historyList.forEach { item ->
            Surface(
                modifier = Modifier.clickable { onHistoryClick(item) },
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE5E5E5))
            ) {
                Text(
                    text = item,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    fontSize = 13.sp,
                    color = Color(0xFF222220)
                )
            }
        }
    }
}

/**
 * Shows the suggestion header and a grid; each cell passes its entry to onSuggestionClick, which
 * SearchScreen submits as a search.
 */
@Composable
private fun SearchSuggestionSection(
    list: List<String>,
    onSuggestionClick: (String) -> Unit
) {
    Text(
        text = "猜你想搜",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF333333)
    )
    Spacer(modifier = Modifier.height(14.dp))
    // This lazy grid sits in a Column that does not scroll, which gives it bounded height. Placing
    // it inside a vertically scrolling parent would give it unbounded height, which lazy layouts
    // reject.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // With two fixed columns, the six suggestions from SearchScreen fill three rows.
        items(list.size, contentType = SearchSuggestionsContentTypeLookup(SearchSuggestionsNullKey, list)) { index ->
            SearchSuggestionItem(list, onSuggestionClick)(this, index)
        }
    }
}

/**
 * Preview entry; it uses the default no-op onNavigate and loads history through SearchHistoryStore
 * with the preview context.
 */
@Preview
@Composable
fun SearchScreenPreview() {
    SearchScreen(onBack = {})
}
