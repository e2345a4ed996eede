/*
 * Builds a Compose screen listing gala programs for one of four fixed venues. It has a venue
 * switcher, sort and date filters, pull-to-refresh, paged loading, and share and follow buttons on
 * each program. SubVenueShowScreen reads list and paging state from CommunitySpringGalaViewModel
 * and sends filter changes back through updateRegion, updateSort and updateDateSort. It calls
 * these directly or through SubVenueFilterBar and SimpleOptionBottomSheet. The venue index, the
 * sheet flags and the pending share program live in the screen and are passed down as MutableState
 * so children can flip them. Venue labels and region pairs are kept in two parallel lists, so
 * their orders must match.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.components.ShareBottomSheet
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * Wires the view model to the list, filter bar, bottom sheets and bottom bar. When onShare is
 * given, it takes over share taps; otherwise a share tap stores the program and opens
 * ShareBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubVenueShowScreen(
    onBack: () -> Unit = {},
    onPrimaryAction: () -> Unit = {},
    onProgramClick: (ProgramItem) -> Unit = {},
    onShare: ((ProgramItem) -> Unit)? = null
) {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so filter and
    // list state outlive recomposition of this function.
    val vm: CommunitySpringGalaViewModel = viewModel()
    val programs = vm.programs
    val refreshing = vm.isRefreshing
    val loadingMore = vm.isLoadingMore
    val hasMore = vm.hasMore
    val totalCount = vm.totalCount
    val shareScope = rememberCoroutineScope()
    // Height of the system navigation bar in Dp; SubVenueBottomBar adds it below its button so the
    // button is not drawn under the bar.
    val bottomInset = WindowInsets.navigationBars
        .asPaddingValues()
        .calculateBottomPadding()
    // Index into both options and regionOptions. It uses plain remember, so it returns to 0, the
    // first venue, when the screen leaves composition or the activity is recreated.
    val selectedIndex = remember { mutableStateOf(0) }
    val options = listOf("南昌会场", "北京会场", "上海会场", "广州会场")
    // Province and city passed to updateRegion, matched to options by position; index 2 selects
    // the third venue label and the pair at index 2.
    val regionOptions = listOf(
        Pair("江西省", "南昌市"), // 南昌会场
        Pair("北京市", "北京市"), // 北京会场
        Pair("上海市", "上海市"), // 上海会场
        Pair("广东省", "广州市") // 广州会场
    )
    val showSortSheet = remember { mutableStateOf(false) }
    val showDateSheet = remember { mutableStateOf(false) }
    val showShareSheet = rememberSaveable { mutableStateOf(false) }
    // The visible flag above is saveable but this value is not, so after recreation the sheet can
    // reappear with no program stored; the share handlers answer that case with a failure toast.
    val sharePendingProgram = remember { mutableStateOf<ProgramItem?>(null) }
    // Default share path: store the tapped program first, then open the sheet, so the sheet
    // callbacks read the right item.
    val handleShareClick: (ProgramItem) -> Unit = { program ->
        sharePendingProgram.value = program
        showShareSheet.value = true
    }
    // With an injected onShare, list taps never reach handleShareClick, so they do not open the
    // built-in sheet.
    val shareAction = onShare ?: handleShareClick

    // Runs once on first composition with the current index, which is 0 at that point, and returns
    // early if no region pair exists for it.
    LaunchedEffect(Unit) {
        val region = regionOptions.getOrNull(selectedIndex.value) ?: return@LaunchedEffect
        vm.updateRegion(region.first, region.second)
    }

    LaunchedEffect(Unit) {
        // Falls back to the first venue's region when the index has no pair, so this call is made
        // even for an out-of-range index.
        val first = regionOptions.getOrNull(selectedIndex.value) ?: Pair("江西省", "南昌市")
        vm.updateRegion(first.first, first.second)
    }

    // Keyed on the index, so it runs on first composition and again each time a venue tab in
    // SubVenueFilterBar changes selectedIndex.
    LaunchedEffect(selectedIndex.value) {
        val region = regionOptions.getOrNull(selectedIndex.value) ?: return@LaunchedEffect
        vm.updateRegion(region.first, region.second)
    }

    // The sheet exists only while the flag is true; dismissing or picking resets the flag, which
    // removes the sheet from composition.
    if (showSortSheet.value) {
        // Pairs are label to value; the values sent to updateSort are the strings sortLabel turns
        // back into chip text, and the default row sends null, which clears sorting.
        SimpleOptionBottomSheet(
            title = "排序",
            selectedValue = vm.sort,
            options = listOf("热度值" to "score", "收藏" to "favorite", "点赞" to "like"),
            defaultOptionLabel = "默认排序",
            onDismiss = { showSortSheet.value = false },
            onSelect = {
                vm.updateSort(it)
                showSortSheet.value = false
            }
        )
    }

    // Same pattern as the sort sheet; no defaultOptionLabel is passed, so the clearing row uses
    // the sheet's default label.
    if (showDateSheet.value) {
        SimpleOptionBottomSheet(
            title = "日期",
            selectedValue = vm.dateSort,
            options = listOf("最新" to "newest", "最早" to "oldest"),
            onDismiss = { showDateSheet.value = false },
            onSelect = {
                vm.updateDateSort(it)
                showDateSheet.value = false
            }
        )
    }

    // Always composed; visibility is driven by the saveable flag rather than by adding or removing
    // this call.
    ShareBottomSheet(
        visible = showShareSheet.value,
        onDismiss = { showShareSheet.value = false },
        onShareCard = {
            val program = sharePendingProgram.value
            if (program == null) {
                // Reached when no program was stored, for example after the visible flag was
                // restored without its pending program.
                CustomToast.failure(context, "暂无可分享内容")
            } else {
                // Launched in the screen's remembered coroutine scope, so the work is cancelled if
                // the screen leaves composition.
                shareScope.launch { shareVideoTypeZero(context, program) }
            }
        },
        onSharePoster = {
            val program = sharePendingProgram.value
            if (program == null) {
                CustomToast.failure(context, "暂无可分享内容")
            } else {
                // Poster sharing launches the same shareVideoTypeZero call with the same program
                // as card sharing.
                shareScope.launch { shareVideoTypeZero(context, program) }
            }
        }
    )

    // The bottom bar sits in a Scaffold slot, and only the bottom inner padding reaches the list
    // because no top bar is set. Refresh and load-more call the view model. The load-more spinner
    // and the paging trigger are both switched off while the list is empty, so an empty result
    // never asks for another page.
    Scaffold(
        bottomBar = { SubVenueBottomBar(bottomInset, onPrimaryAction) },
        containerColor = Color.White
    ) { innerPadding ->
        RefreshableLazyColumn(
            isRefreshing = refreshing,
            onRefresh = { vm.refresh() },
            isLoadingMore = loadingMore && programs.isNotEmpty(),
            onLoadMore = { vm.loadMore() },
            canLoadMore = hasMore && programs.isNotEmpty(),
            showEmptyState = programs.isEmpty() && !refreshing,
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(bottom = innerPadding.calculateBottomPadding()),
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // Header and filter bar are list items, not fixed bars, so they scroll away with the
            // programs.
            item { SubVenueHeader(onBack = onBack) }
            item {
                SubVenueFilterBar(
                    totalCount = totalCount,
                    options = options,
                    selectedIndex = selectedIndex,
                    vm = vm,
                    showSortSheet = showSortSheet,
                    showDateSheet = showDateSheet
                )
            }
            // Uses the same condition as showEmptyState: the placeholder replaces program rows
            // only when the list is empty and no refresh is running. An empty list during a
            // refresh shows nothing below the filter bar.
            if (programs.isEmpty() && !refreshing) {
                item { SubVenueEmptyState(vm = vm) }
            } else {
                // Rows are keyed by position only, so when a refresh reorders programs, item-local
                // state such as follow status stays with the position, not with the program.
                items(programs.size) { index ->
                    val program = programs[index]
                    SubVenueProgramListItem(
                        program = program,
                        onClick = { onProgramClick(program) },
                        onShareClick = { shareAction(program) }
                    )
                }
            }
        }
    }
}

/**
 * Renders one program card: cover, title, description, creator avatar and nickname, stats bar,
 * heat score, and share and follow pills. Card taps call onClick, the share pill calls
 * onShareClick, and the follow pill only toggles local state.
 */
@Composable
internal fun SubVenueProgramListItem(
    program: ProgramItem,
    onClick: () -> Unit,
    onShareClick: () -> Unit
) {
    // Held per composed item and never sent anywhere; it resets to false once the item leaves
    // composition, such as after scrolling out of the lazy list.
    val followState = remember { mutableStateOf(false) }

    // clickable comes after padding, so the 16dp horizontal and 6dp vertical margins lie outside
    // the tap area.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFFFF7E9)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(0.5.dp, Color(0xFFFCE1B6))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                AsyncImage(
                    model = program.cover_image,
                    contentDescription = program.title,
                    modifier = Modifier
                        .width(140.dp)
                        .height(84.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The text column is fixed to the cover's 84dp height so both sides of the row
                // line up.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(84.dp)
                ) {
                    Text(
                        text = program.title,
                        color = Color(0xFF8B1919),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // ifEmpty replaces only the empty string with the fixed fallback text. A
                    // whitespace-only description is shown as is, unlike the nickname below, which
                    // uses ifBlank.
                    Text(
                        text = program.description.ifEmpty { "沙井社区夕阳红舞团" },
                        color = Color(0xFF333333),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null creator or null avatar becomes an empty string, and blank values
                        // skip the network load and draw the bundled default avatar directly.
                        val avatar = program.creator?.avatar.orEmpty()
                        if (avatar.isNotBlank()) {
                            // The default avatar also serves as placeholder and error image, so
                            // the slot shows it until a load succeeds and keeps it if the load
                            // fails.
                            AsyncImage(
                                model = avatar,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(16.dp)
                                    .clip(CircleShape),
                                placeholder = painterResource(DefaultImagePlaceholders.avatar),
                                error = painterResource(DefaultImagePlaceholders.avatar),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Image(
                                painter = painterResource(DefaultImagePlaceholders.avatar),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(16.dp)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                        // A null creator, a null nickname and a blank nickname all show the
                        // anonymous label.
                        Text(
                            text = program.creator?.nickname.orEmpty().ifBlank { "匿名" },
                            color = Color(0xFF333333),
                            fontSize = 12.sp
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            GalaProgramStatsBar(item = program)
            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Three ascending bars used as the heat indicator icon
                    Row(
                        modifier = Modifier.height(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // Heights of 6, 12 and 9dp inside a 12dp row with bottom alignment, so the
                        // bars share a baseline and the middle one fills the row.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(6.dp)
                                .background(Color(0xFFFF7043), RoundedCornerShape(1.dp))
                        )
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(12.dp)
                                .background(Color(0xFFFF7043), RoundedCornerShape(1.dp))
                        )
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(9.dp)
                                .background(Color(0xFFFF7043), RoundedCornerShape(1.dp))
                        )
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    // score is inserted through its own toString, with no formatting or rounding.
                    Text(
                        text = "热度值:${program.score}",
                        color = Color(0xFFFF7043),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // clip comes before border, background and clickable so the fill and ripple
                    // stay inside the pill; RoundedCornerShape(50) is a 50 percent radius, which
                    // gives fully round ends.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .border(1.dp, Color(0xFFFFE0B2), RoundedCornerShape(50))
                            .background(Color.White)
                            .clickable(onClick = onShareClick)
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                    ) {
                        Text(text = "分享", color = Color(0xFFFF7043), fontSize = 12.sp)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The conditional modifier swaps between an outlined white pill when followed
                    // and a two-color horizontal gradient when not; the text color below switches
                    // with it.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .then(
                                if (followState.value) {
                                    Modifier
                                        .border(
                                            width = 1.dp,
                                            color = Color(0xFFE0E0E0),
                                            shape = RoundedCornerShape(50)
                                        )
                                        .background(Color.White)
                                } else {
                                    Modifier.background(
                                        Brush.horizontalGradient(
                                            listOf(Color(0xFFFFCA28), Color(0xFFFF7043))
                                        )
                                    )
                                }
                            )
                            .clickable { followState.value = !followState.value }
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = if (followState.value) "已关注" else "关注",
                            color = if (followState.value) Color(0xFF999999) else Color.White,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}

/** 顶部：返回与页面标题。 */
@Composable
private fun SubVenueHeader(onBack: () -> Unit) {
    CommonNavBar(title = "分会场展演", onBack = onBack)
}

/**
 * 会场切换（与 regionOptions 同序）、节目总数，以及排序 / 日期两个筛选项。
 * 已选的筛选项显示关闭图标，点关闭即清除该项（传 null）。
 */
@Composable
private fun SubVenueFilterBar(
    totalCount: Int,
    options: List<String>,
    selectedIndex: MutableState<Int>,
    vm: CommunitySpringGalaViewModel,
    showSortSheet: MutableState<Boolean>,
    showDateSheet: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Tapping a label writes its index into the shared state, which reruns the screen's
            // LaunchedEffect keyed on that index and sends the matching region to the view model.
            options.forEachIndexed { index, label ->
                val selected = index == selectedIndex.value
                Text(
                    text = label,
                    color = if (selected) Color(0xFFFF7A00) else Color(0xFF666666),
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { selectedIndex.value = index }
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "共${totalCount}个节目", color = Color(0xFF999999), fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The label comes from sortLabel, so a non-null sort value it does not know still
            // marks the chip active but shows the generic placeholder text.
            FilterChip(
                text = sortLabel(vm.sort),
                onClick = { showSortSheet.value = true },
                active = vm.sort != null,
                onClose = { vm.updateSort(null) }
            )
            FilterChip(
                text = dateSortLabel(vm.dateSort),
                onClick = { showDateSheet.value = true },
                active = vm.dateSort != null,
                onClose = { vm.updateDateSort(null) }
            )
        }
    }
}

/** 列表为空时的占位（超时可重试），见 [SubVenueEmptyStateItem]。 */
@Composable
private fun LazyItemScope.SubVenueEmptyState(vm: CommunitySpringGalaViewModel) {
    // SubVenueEmptyStateItem(vm) returns something callable with a LazyItemScope, and it is
    // invoked right away with this item's scope as the argument.
    SubVenueEmptyStateItem(vm)(this)
}

/** 底部主按钮，贴在导航栏之上。 */
@Composable
private fun SubVenueBottomBar(bottomInset: Dp, onPrimaryAction: () -> Unit) {
    // Bottom padding is 8dp plus the navigation bar inset, for example 8 + 24 = 32dp with a 24dp
    // bar, which keeps the button clear of the bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp + bottomInset)
    ) {
        // A 22dp corner radius on a 44dp-high box gives fully rounded ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(Color(0xFFFF7A00), RoundedCornerShape(22.dp))
                .clickable(onClick = onPrimaryAction),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "我要报名", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Compact filter pill: tapping the body runs onClick, and an optional leading composable is drawn
 * before the text with a 2dp gap.
 */
@Composable
private fun FilterChip(
    text: String,
    onClick: () -> Unit = {},
    active: Boolean = false,
    onClose: () -> Unit = {},
    leading: (@Composable (() -> Unit))? = null
) {
    val bg = Color(0xFFFFF8ED)
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier = Modifier
            .background(bg, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leading != null) {
            leading()
            Spacer(modifier = Modifier.width(2.dp))
        }
        Text(
            text = text,
            color = Color(0xFF333333),
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.width(2.dp))
        if (active) {
            // The close icon has its own clickable nested in the row's, so a tap on it runs
            // onClose and does not also run the row's onClick.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .clickable(onClick = onClose),
                tint = Color(0xFF666666)
            )
        } else {
            // Inactive chips show a non-clickable arrow, so a tap anywhere on the chip opens its
            // sheet.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF666666)
            )
        }
    }
}

/**
 * Maps view model sort values to chip text: both favorite and collect read as the favorites label,
 * and null or any unknown value falls back to the generic sort placeholder.
 */
private fun sortLabel(value: String?): String = when (value) {
    "score" -> "热度值"
    "favorite", "collect" -> "收藏"
    "like" -> "点赞"
    else -> "排序"
}

/**
 * Only newest and oldest have labels; null or anything else shows the generic date placeholder.
 */
private fun dateSortLabel(value: String?): String = when (value) {
    "newest" -> "最新"
    "oldest" -> "最早"
    else -> "日期"
}

/**
 * Generic single-choice sheet: a fixed first row selects null, then one row follows per
 * label-value pair. Check marks compare values, so a non-null selectedValue that matches no option
 * leaves every row unchecked. The sheet does not close itself on selection; callers hide it in
 * onSelect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SimpleOptionBottomSheet(
    title: String,
    selectedValue: String?,
    options: List<Pair<String, String>>,
    defaultOptionLabel: String = "不限",
    onDismiss: () -> Unit,
    onSelect: (String?) -> Unit
) {
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping at the
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            Text(
                text = title,
                modifier = Modifier.padding(vertical = 10.dp),
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // Default row: sends null and is checked only when nothing is selected.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(null) }
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = defaultOptionLabel,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF333333),
                    fontSize = 15.sp
                )
                if (selectedValue == null) {
                    Icon(Icons.Default.Check, null, modifier = Modifier.size(18.dp), tint = Color(0xFFFF7A00))
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
            val listScrollState = rememberScrollState()
            // Options scroll within a 480dp height cap, and navigationBarsPadding keeps the last
            // rows above the system bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(listScrollState)
                    .navigationBarsPadding()
            ) {
                // Each pair is split into label and value, and every row whose value equals
                // selectedValue gets a check, so duplicate values would be checked together.
                options.forEach { (label, value) ->
                    val selected = value == selectedValue
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(value) }
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF333333),
                            fontSize = 15.sp
                        )
                        if (selected) {
                            Icon(Icons.Default.Check, null, modifier = Modifier.size(18.dp), tint = Color(0xFFFF7A00))
                        }
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
                }
                // Extra space after the last divider so the final option does not sit flush
                // against the sheet edge.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Uses every default callback, so in the preview taps do nothing beyond changing the screen's own
 * state.
 */
@Preview(showBackground = true)
@Composable
fun SubVenueShowScreenPreview() {
    SubVenueShowScreen()
}
