/*
 * Lists the signed-in user's spring gala programs in two tabs, "published" and "performing in",
 * with pull-to-refresh, paging and a participant dialog. A change of `selectedTab` runs
 * `doRefresh`, which bumps a generation counter and fetches page one. `loadMore` appends later
 * pages only while that generation is unchanged, so results from an earlier tab or refresh are
 * dropped. Loaded items are drawn as `MyProgramCard` rows, or as `emptyListContent` when there are
 * none. Choosing "manage" on a card stores the program, and that drives a keyed participant fetch
 * and `PerformerManageDialog` until the dialog is dismissed.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.ProgramParticipant
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 我的春晚节目 - 我发布的/我参演的
 */
@Composable
fun MySpringGalaProgramsScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that every refresh, page load and participant fetch in this composition reuses
    // one service instance.
    val api = remember { NetworkManager.create(ContentApiService::class.java) }
    val selectedTab = remember { mutableStateOf(0) } // 0=我发布的, 1=我参演的
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val refreshError = remember { mutableStateOf<String?>(null) }
    // Generation counter: each `doRefresh` increments it, and every coroutine compares the value
    // it captured against the current one before it writes any results.
    val refreshGen = remember { mutableStateOf(0) }
    // Tab that the latest refresh was started for; -1 until the first refresh, so it never equals
    // a real tab index.
    val refreshTab = remember { mutableStateOf(-1) }
    // Only sent with requests; whether more pages exist is decided from the server's total, not
    // from this size.
    val pageSize = 20

    val allPrograms = remember { mutableStateOf<List<ProgramItem>>(emptyList()) }
    val selectedProgramForManage = remember { mutableStateOf<ProgramItem?>(null) }
    val participantsForManage = remember { mutableStateOf<List<ProgramParticipant>>(emptyList()) }
    val isLoadingParticipants = remember { mutableStateOf(false) }

    fun doRefresh() {
        // Prevents a second refresh of the same tab from starting while one is in flight, such
        // as a pull-to-refresh during the initial load.
        if (isRefreshing.value && refreshTab.value == selectedTab.value) return
        // Bumping the generation before launching invalidates any refresh or page load still in
        // flight. Example: a refresh on tab 0 holds gen 1, the user switches to tab 1 (gen 2), and
        // when tab 0's response arrives it sees 1 != 2 and is dropped.
        refreshGen.value += 1
        val gen = refreshGen.value
        refreshTab.value = selectedTab.value
        scope.launch {
            isRefreshing.value = true
            page.value = 1
            refreshError.value = null
            val result = safeApiCall {
                fetchSpringGalaPrograms(api, pageSize, selectedTab)
            }
            // A stale refresh returns without touching `isRefreshing`, because the newer refresh
            // owns that flag and clears it itself.
            if (gen != refreshGen.value) return@launch
            when (result) {
                is NetworkResult.Success -> {
                    allPrograms.value = result.data?.list ?: emptyList()
                    // Example: 20 items loaded of a total of 45 gives true; a missing total counts
                    // as 0, which gives false.
                    hasMore.value = allPrograms.value.size < (result.data?.total ?: 0)
                }
                is NetworkResult.Error -> {
                    CustomToast.failure(context, result.exception.message ?: "加载失败")
                    refreshError.value = result.exception.message
                    // Clearing the list on failure lets the empty placeholder show the error and
                    // its retry link.
                    allPrograms.value = emptyList()
                    hasMore.value = false
                }
            }
            // Only the refresh of the current generation gets here, so the flag is cleared only
            // after the latest request has finished.
            isRefreshing.value = false
        }
    }

    fun loadMore() {
        // No overlapping page loads, none during a refresh, and none once the end has been
        // reached.
        if (isLoadingMore.value || isRefreshing.value || !hasMore.value) return
        scope.launch {
            isLoadingMore.value = true
            // The generation is captured inside the coroutine, so any refresh that starts after
            // this point makes this page's result stale.
            val gen = refreshGen.value
            val nextPage = page.value + 1
            val result = safeApiCall {
                loadMorePrograms(api, nextPage, pageSize, selectedTab)
            }
            // `isLoadingMore` is not tied to a generation, so a discarded page must still clear
            // it; otherwise every later `loadMore` would return early.
            if (gen != refreshGen.value) {
                isLoadingMore.value = false
                return@launch
            }
            when (result) {
                is NetworkResult.Success -> {
                    val list = result.data?.list ?: emptyList()
                    // An empty page ends paging even if the total suggests that more items exist.
                    if (list.isNotEmpty()) {
                        allPrograms.value = allPrograms.value + list
                        page.value = nextPage
                        // When the total is missing it falls back to the current size, which makes
                        // `hasMore` false. Example: 40 loaded plus a page of 5, with a total of
                        // 45, gives false.
                        hasMore.value = allPrograms.value.size < (result.data?.total ?: allPrograms.value.size)
                    } else {
                        hasMore.value = false
                    }
                }
                is NetworkResult.Error -> {
                    // On error the page number and `hasMore` stay unchanged, so the next scroll to
                    // the end asks for the same page again.
                    CustomToast.failure(context, result.exception.message ?: "加载失败")
                }
            }
            isLoadingMore.value = false
        }
    }

    // Keyed on the tab index: runs on the first composition and on each tab change. Tapping the
    // tab that is already selected writes the same value and does not rerun it.
    LaunchedEffect(selectedTab.value) {
        doRefresh()
    }

    val displayList = allPrograms.value

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        CommonNavBar(title = "我的春晚节目", onBack = onBack)

        // 我发布的 | 我参演的 - 居中显示
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MyProgramTab(
                label = "我发布的",
                selected = selectedTab.value == 0,
                onClick = { selectedTab.value = 0 }
            )
            Spacer(modifier = Modifier.width(42.dp))
            MyProgramTab(
                label = "我参演的",
                selected = selectedTab.value == 1,
                onClick = { selectedTab.value = 1 }
            )
        }

        // While the list is empty, the load-more footer and the paging callback are switched off
        // so that only the placeholder shows.
        RefreshableLazyColumn(
            isRefreshing = isRefreshing.value,
            onRefresh = { doRefresh() },
            isLoadingMore = isLoadingMore.value && displayList.isNotEmpty(),
            onLoadMore = { if (displayList.isNotEmpty()) loadMore() },
            hasMore = hasMore.value && displayList.isNotEmpty(),
            isEmpty = displayList.isEmpty(),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // `allPrograms` is not cleared when a refresh starts, so after a tab switch the
            // previous tab's items stay visible until the new response replaces them.
            if (displayList.isEmpty() && !isRefreshing.value) {
                item {
                    emptyListContent(
                        error = refreshError.value,
                        isRefreshing = isRefreshing.value,
                        onRetry = { doRefresh() },
                        entityName = "节目"
                    )
                }
            } else {
                // Item ids serve as lazy-list keys, so they must be unique across all pages
                // appended to `allPrograms`.
                items(displayList, key = { it.id }) { item ->
                    MyProgramCard(
                        item = item,
                        canManagePerformers = selectedTab.value == 0,
                        onClick = { onNavigate("mr_my_spring_gala_program_detail/${item.id}") },
                        onManage = {
                            selectedProgramForManage.value = item
                        }
                    )
                }
            }
        }
    }

    // Dismissing sets the selection back to null, which removes both this effect (cancelling any
    // fetch still running) and the dialog. Picking another program restarts the effect because its
    // key, `item.id`, changes.
    selectedProgramForManage.value?.let { item ->
        LaunchedEffect(item.id) {
            isLoadingParticipants.value = true
            when (val r = safeApiCall { loadProgramParticipants(api, item) }) {
                is NetworkResult.Success -> {
                    // The list is not cleared on dismiss, so it keeps the previous program's
                    // participants until this fetch finishes; `isLoadingParticipants` is true in
                    // the meantime.
                    participantsForManage.value = r.data?.list ?: emptyList()
                }
                is NetworkResult.Error -> {
                    CustomToast.failure(context, r.exception.message ?: "加载参演者失败")
                    participantsForManage.value = emptyList()
                }
            }
            isLoadingParticipants.value = false
        }
        PerformerManageDialog(
            title = "参演者",
            items = participantsForManage.value,
            isLoading = isLoadingParticipants.value,
            onDismiss = { selectedProgramForManage.value = null }
        )
    }
}

@Composable
private fun MyProgramTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            color = if (selected) Color(0xFFFD6D03) else Color(0xFF333333)
        )
        Spacer(modifier = Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .width(26.dp)
                .height(3.dp)
                .background(
                    if (selected) Color(0xFFFD6D03) else Color.Transparent,
                    RoundedCornerShape(2.dp)
                )
        )
    }
}

@Composable
internal fun MyProgramCard(
    item: ProgramItem,
    canManagePerformers: Boolean,
    onClick: () -> Unit,
    onManage: () -> Unit
) {
    // Heat shows `score` when it is positive and otherwise `votes`; for example, a score of 0 with
    // 12 votes shows 12.
    val hotValue = if (item.score > 0) item.score else item.votes
    val shareCount = item.share_count ?: 0
    // A null or blank invite code is shown as "--".
    val inviteCode = item.invite_code?.takeIf { it.isNotBlank() } ?: "--"

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 1.dp
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // 节目封面 104*78
                if (item.cover_image.isNotBlank()) {
                    AsyncImage(
                        model = item.cover_image,
                        contentDescription = null,
                        modifier = Modifier
                            .size(104.dp, 78.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.default_cover),
                        contentDescription = null,
                        modifier = Modifier
                            .size(104.dp, 78.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // 标题下方：参演者
                    if (!item.performer.isNullOrBlank()) {
                        Text(
                            text = item.performer,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFF333333),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                    // 认证码：仅“我发布的”显示
                    if (canManagePerformers) {
                        Text(
                            text = "认证码：$inviteCode",
                            fontSize = 12.sp,
                            color = Color(0xFF666666)
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                    // 浏览/点赞/分享（灰色）
                    Text(
                        text = "浏览:${item.view_count} | 点赞:${item.like_count} | 分享:$shareCount",
                        fontSize = 12.sp,
                        color = Color(0xFF666666),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // 热度值
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Three bottom-aligned bars of heights 6, 12 and 9 dp inside a 12 dp row form
                    // a small bar-chart icon next to the heat value.
                    Row(
                        modifier = Modifier.height(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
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
                    Text(
                        text = "热度值：",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFFF7043)
                    )
                    Text(
                        text = hotValue.toString(),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFFF7043)
                    )
                }
                // The weighted spacer takes up the remaining width, which pushes the manage link
                // to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                if (canManagePerformers) {
                    Text(
                        text = "管理参演者",
                        fontSize = 14.sp,
                        color = Color(0xFFFD6D03),
                        modifier = Modifier.clickable(onClick = onManage)
                    )
                }
            }
        }
    }
}

@Composable
private fun PerformerManageDialog(
    title: String,
    items: List<ProgramParticipant>,
    isLoading: Boolean,
    onDismiss: () -> Unit
) {
    // A back press or a tap outside calls `onDismiss`, which the caller uses to clear the selected
    // program.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 10.dp
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                PerformerManageDialogContent(
                    isLoading = isLoading,
                    participants = items,
                    title = title,
                    onDismiss = onDismiss
                )
            }
        }
    }
}

/**
 * Returns null for null or blank input. Otherwise it maps known English role words,
 * case-insensitively, to Chinese labels, returns text that contains Chinese characters unchanged,
 * and wraps anything else in a generic performer label.
 */
internal fun localizeParticipantRole(rawRole: String?): String? {
    val role = rawRole?.trim().orEmpty()
    if (role.isBlank()) return null
    // Matching uses a lowercase copy with a fixed locale so that case folding does not depend on
    // the device locale. Example: " Captain " trims and lowercases to "captain" and maps to "负责人".
    val normalized = role.lowercase(Locale.ROOT)
    val mapped = when (normalized) {
        "leader", "captain" -> "负责人"
        "member", "participant", "performer" -> "参演者"
        "owner", "creator", "host", "initiator" -> "创建者"
        "admin", "manager" -> "管理员"
        else -> null
    }
    if (mapped != null) return mapped
    // Any character in the CJK Unified Ideographs block U+4E00–U+9FFF makes the trimmed role count
    // as already localized, so it is returned unchanged.
    if (role.any { it.code in 0x4E00..0x9FFF }) return role
    // An unrecognised role keeps its trimmed raw text in parentheses; for example, "dancer"
    // becomes "参演者（dancer）".
    return "参演者（$role）"
}

/**
 * 列表为空时的占位：刷新失败显示错误并可点击重试（超时用通用网络错误视图），否则显示“暂无${entityName}”。
 */
@Composable
private fun emptyListContent(
    error: String?,
    isRefreshing: Boolean,
    onRetry: () -> Unit,
    entityName: String
) {
    // Draws nothing while a refresh is running, so the error or empty text does not flash before
    // results arrive.
    if (isRefreshing) return
    when {
        // The timeout check comes first, so a message that `isTimeoutError` accepts gets the
        // shared network-error view instead of the raw text.
        isTimeoutError(error) -> NetworkErrorState(
            modifier = Modifier.fillMaxWidth().height(300.dp),
            onRetry = onRetry
        )
        // Any other non-null error shows its message with a retry link that reruns the refresh.
        error != null -> Column(
            modifier = Modifier.fillMaxWidth().height(300.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = error, fontSize = 14.sp, color = Color(0xFF999999))
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "重试",
                fontSize = 14.sp,
                color = Color(0xFFFD6D03),
                modifier = Modifier.clickable(onClick = onRetry)
            )
        }
        else -> EmptyState(
            modifier = Modifier.fillMaxWidth().height(300.dp),
            message = "暂无$entityName"
        )
    }
}
