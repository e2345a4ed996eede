/*
 * Shows the user's favorites in tabs and loads them from the server one page at a time.
 * MyFavoritesScreen keeps all list state (items, page, loading flags, error text) in remembered
 * MutableState values and passes them to loadFavorites. The tab-switch effect, pull-to-refresh and
 * load-more all call loadFavorites, which launches the request on the screen's coroutine scope and
 * writes the result back into that state, so the list recomposes. FavoriteItemCard draws one
 * favorite and sends the activity tab to FavoriteActivityCard. That card keeps its own
 * registration state, fetches activity details while registered and drives the check-in and
 * cancel-registration dialogs.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.api.user.UserFavoriteItem
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.MessageRoutes
import com.fenvovel.mryq.ui.navigation.routes.SocialRoutes
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The two text colors are internal so other files in the package can reuse them; the orange accent
 * stays private to this file.
 */
internal val favoriteTextDark = Color(0xFF333333)
internal val favoriteTextGray = Color(0xFF999999)
private val favoriteOrange = Color(0xFFFF7A45)

/**
 * 我的收藏页面：活动 / 动态 / 课程三个标签，每个标签按 user/favorites?type= 分页加载。
 */
@Composable
fun MyFavoritesScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The service is created once per composition, not on every recomposition.
    val apiService = remember { NetworkManager.create(UserApiService::class.java) }
    // Page size. It is also the test for further pages: a page returning fewer than 10 items ends
    // paging.
    val limit = 10
    val selectedTab = remember { mutableStateOf(FavoriteTab.Activity) }
    val isRefreshing = remember { mutableStateOf(false) }
    val favorites = remember { mutableStateOf<List<UserFavoriteItem>>(emptyList()) }
    val errorMessage = remember { mutableStateOf("") }
    // Pages are 1-based; a reset puts the counter back to 1 before requesting.
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val isLoadingMore = remember { mutableStateOf(false) }

    // Every tab switch reloads the first page of that tab.
    LaunchedEffect(selectedTab.value) {
        // A load of the previous tab still in flight is superseded, not waited for.
        isRefreshing.value = false
        // The flag is cleared on the line above because loadFavorites returns at once for a reset
        // while isRefreshing is true. Without that, a switch made during a load would leave the
        // new tab showing the old tab's list.
        loadFavorites(coroutineScope, isRefreshing, favorites, errorMessage, page, hasMore, isLoadingMore, limit, apiService, selectedTab, true)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA))
    ) {
        CommonNavBar(title = "我的收藏", onBack = onBack)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Tabs are laid out in the enum's declaration order.
            FavoriteTab.entries.forEach { tab ->
                val selected = selectedTab.value == tab
                Text(
                    text = tab.label,
                    fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = if (selected) favoriteOrange else favoriteTextGray,
                    modifier = Modifier.clickable { if (!selected) selectedTab.value = tab }
                )
            }
        }
        // One snapshot of the list feeds the empty check, the item count and the item content, so
        // all three agree within a frame.
        val favoriteItems = favorites.value
        // The item content is rebuilt on each recomposition from the current snapshot and all the
        // shared state, so rows can start loads of their own.
        val itemContent = FavoriteItemContent(
            favoriteItems, onNavigate, context, coroutineScope, apiService, selectedTab, isRefreshing,
            favorites, errorMessage, page, hasMore, isLoadingMore, limit
        )
        // Pull-to-refresh passes reset = true and scrolling to the end passes reset = false.
        // loadFavorites' guards stop the two from overlapping.
        RefreshableLazyColumn(
            isRefreshing = isRefreshing.value,
            onRefresh = {
                loadFavorites(coroutineScope, isRefreshing, favorites, errorMessage, page, hasMore, isLoadingMore, limit, apiService, selectedTab, true)
            },
            isLoadingMore = isLoadingMore.value,
            onLoadMore = {
                loadFavorites(coroutineScope, isRefreshing, favorites, errorMessage, page, hasMore, isLoadingMore, limit, apiService, selectedTab, false)
            },
            hasMore = hasMore.value,
            isEmpty = favoriteItems.isEmpty(),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // While a refresh is running the empty state is held back. After a failed load the
            // error text replaces the default message.
            if (favoriteItems.isEmpty() && !isRefreshing.value) {
                item {
                    EmptyState(
                        modifier = Modifier.height(360.dp),
                        message = errorMessage.value.ifBlank { "暂无收藏" }
                    )
                }
            } else {
                // No key of its own: the list falls back to positions.
                @Suppress("UNCHECKED_CAST")
                items(
                    favoriteItems.size,
                    key = FavoriteItemKey(NoFavoriteItemKey, favoriteItems) as (Int) -> Any,
                    contentType = FavoriteItemContentType(NoFavoriteItemKey, favoriteItems)
                ) { index -> itemContent(this, index) }
            }
        }
    }
}

/**
 * Loads a page of the selected tab. reset starts again at page 1 and replaces the list; otherwise
 * the next page is appended, and only while nothing else is loading and more pages exist. The page
 * number advances only on success, so a failed load asks for the same page again.
 */
internal fun loadFavorites(
    coroutineScope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    favorites: MutableState<List<UserFavoriteItem>>,
    errorMessage: MutableState<String>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    limit: Int,
    apiService: UserApiService,
    selectedTab: MutableState<FavoriteTab>,
    reset: Boolean
) {
    // Guard order: a reset is refused only while another reset runs. A load-more is refused during
    // any refresh, during another load-more, or once hasMore is false.
    if (reset) {
        if (isRefreshing.value) return
        isRefreshing.value = true
    } else {
        if (isRefreshing.value || isLoadingMore.value || !hasMore.value) return
        isLoadingMore.value = true
    }
    // previousPage keeps the old number so an error can roll the counter back.
    val previousPage = page.value
    // The counter moves before the coroutine starts. Example: on page 2, a load-more sets it to 3;
    // if that request fails, it returns to 2 and the next scroll asks for page 3 again.
    page.value = if (reset) 1 else previousPage + 1
    val tab = selectedTab.value
    // The list reference taken here lets the coroutine notice, by identity, that a refresh
    // replaced the list while this request was out.
    val startList = favorites.value
    coroutineScope.launch {
        // The tab is captured above so that a result arriving after a tab switch can be recognised
        // and dropped.
        val result = loadFavoritesResult(apiService, limit, selectedTab, page)
        // The answer for a tab that is no longer selected is dropped.
        if (selectedTab.value != tab) return@launch
        // A load-more overtaken by a refresh is dropped; the refresh owns the list, page and flags.
        if (!reset && (isRefreshing.value || favorites.value !== startList)) return@launch
        when (result) {
            is NetworkResult.Success -> {
                // A success with no data or no list counts as an empty page, which also sets
                // hasMore to false.
                val list = result.data?.list.orEmpty()
                favorites.value = if (reset) list else favorites.value + list
                // Example with limit 10: a page of 10 keeps paging on; a page of 7 ends it.
                hasMore.value = list.size >= limit
                errorMessage.value = ""
            }
            is NetworkResult.Error -> {
                // Only the counter is rolled back; items already shown from a load-more stay in
                // place.
                page.value = previousPage
                errorMessage.value = result.exception.message ?: "加载失败"
                // A failed reset clears the list and stops paging, so the empty state appears and
                // shows this error text.
                if (reset) {
                    favorites.value = emptyList()
                    hasMore.value = false
                }
            }
        }
        // Both flags are cleared whichever one was set, so the list's spinners stop after any
        // answer that was not dropped.
        isRefreshing.value = false
        isLoadingMore.value = false
    }
}

/** 收藏项的详情路由；动态没有单独的详情页，返回 null。 */
internal fun favoriteRoute(item: UserFavoriteItem): String? {
    // target_id is preferred and id is the fallback; blank strings count as missing. With neither,
    // there is no route.
    val id = item.target_id?.takeIf { it.isNotBlank() } ?: item.id?.takeIf { it.isNotBlank() } ?: return null
    // Only these three type strings map to a route; any other type, including unknown ones, gives
    // null.
    return when (item.type) {
        "activity" -> InterestRoutes.activityDetail(id)
        "course" -> InterestRoutes.courseDetail(id)
        "topic" -> SocialRoutes.topicDetail(id)
        else -> null
    }
}

/**
 * A favorite counts as a moment when its type is either of these two strings.
 */
internal fun isFavoriteMoment(item: UserFavoriteItem): Boolean =
    item.type == "dynamic" || item.type == "moment"

/**
 * 一张收藏卡片：活动标签用活动卡（已报名时带群聊、签到码、订单、退报名），其余为图文卡。
 */
@Composable
internal fun FavoriteItemCard(
    item: UserFavoriteItem,
    tab: FavoriteTab,
    onClick: () -> Unit,
    onNavigate: (String) -> Unit,
    onRetry: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        // The choice depends on the selected tab, not on item.type, so every row under the
        // activity tab uses the activity card.
        if (tab == FavoriteTab.Activity) {
            FavoriteActivityCard(item, onClick, onNavigate, onRetry)
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(12.dp)
            ) {
                // Without a cover, neither the image nor its spacer is drawn, and the text column
                // takes the full width.
                if (!item.cover.isNullOrBlank()) {
                    AsyncImage(
                        model = item.cover,
                        contentDescription = item.title,
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(10.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        text = item.title?.takeIf { it.isNotBlank() } ?: item.content.orEmpty(),
                        color = favoriteTextDark,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = item.description ?: item.created_at.orEmpty(),
                        color = favoriteTextGray,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Draws one favorited activity and tracks its registration. State starts from the item's flags.
 * While registered, the activity detail is fetched once to supply the group chat id and check-in
 * code. Confirming the exit dialog starts cancelFavoriteRegistration on the card's own scope with
 * a callback that marks the card unregistered and calls onRetry.
 */
@Composable
private fun FavoriteActivityCard(
    item: UserFavoriteItem,
    onClick: () -> Unit,
    onNavigate: (String) -> Unit,
    onRetry: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activityId = item.target_id.orEmpty()
    // Keyed on the item, so a reloaded item rebuilds the state from the server flags and drops any
    // fetched detail.
    val state = remember(item) {
        mutableStateOf(
            FavoriteActivityRegistrationState(
                isRegistered = item.is_registered == true,
                isRegistrationEnded = item.is_registration_ended == true
            )
        )
    }
    val showCheckinDialog = remember { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    val isCancellingRegistration = remember { mutableStateOf(false) }
    val repository = remember { ActivityRemoteRepository() }

    // A registered activity loads its detail for the group chat and the check-in code.
    LaunchedEffect(activityId, state.value.isRegistered) {
        // The detail is fetched only while it is still null. A failed fetch leaves it null until
        // the id or registration changes, so the group chat and check-in code stay unavailable
        // until then.
        if (state.value.isRegistered && activityId.isNotBlank() && state.value.activity == null) {
            val result = loadFavoriteActivityResult(activityId)
            if (result is NetworkResult.Success) state.value = state.value.copy(activity = result.data)
        }
    }
    // One snapshot is used for the status, the content and the dialogs, so they agree within a
    // frame. The group chat lambda reads the detail from this snapshot.
    val current = state.value
    val statusInfo = favoriteActivityStatus(item, current)
    Column {
        // The content is rebuilt on each recomposition from the current state and invoked inside
        // the Column. Cancelling is offered only while registration has not closed.
        with(
            FavoriteActivityCardContent(
                onClick = onClick,
                isRegistered = current.isRegistered,
                cover = item.cover,
                title = item.title.orEmpty(),
                statusInfo = statusInfo,
                timeText = item.start_time.orEmpty(),
                locationText = item.location_name.orEmpty(),
                openGroupChat = {
                    val groupId = current.activity?.group_id
                    if (!groupId.isNullOrBlank()) onNavigate(MessageRoutes.groupChat(groupId, joined = true))
                    else CustomToast.info(context, "暂无活动群")
                },
                activity = current.activity,
                context = context,
                showCheckinDialog = showCheckinDialog,
                activityId = activityId,
                onNavigate = onNavigate,
                canUnregister = !current.isRegistrationEnded,
                showExitDialog = showExitDialog,
                isCancellingRegistration = isCancellingRegistration
            )
        ) { invoke() }
    }
    if (showCheckinDialog.value) {
        // The check-in code is empty when the detail has not loaded.
        ConfirmDialog(
            title = "签到码",
            message = current.activity?.checkin_code.orEmpty(),
            onDismiss = { showCheckinDialog.value = false },
            onConfirm = { showCheckinDialog.value = false },
            showCancel = false
        )
    }
    if (showExitDialog.value) {
        ConfirmDialog(
            title = "退出报名",
            message = "确定要退出该活动的报名吗？",
            onDismiss = { showExitDialog.value = false },
            onConfirm = {
                scope.launch {
                    // The callback both updates this card and calls onRetry, so the screen can
                    // reload.
                    cancelFavoriteRegistration(
                        context, { state.value = state.value.copy(isRegistered = false); onRetry() },
                        isCancellingRegistration, repository, activityId, showExitDialog
                    )
                }
            },
            isConfirming = isCancellingRegistration.value
        )
    }
}

/**
 * The checks are ordered. An ended or finished status wins over registration: a registered
 * activity whose status is "finished" shows "已结束" in gray. Next comes registered, then
 * registration closed, and otherwise registration is open.
 */
private fun favoriteActivityStatus(item: UserFavoriteItem, state: FavoriteActivityRegistrationState): FavoriteActivityCardStatus =
    when {
        item.status == "ended" || item.status == "finished" -> FavoriteActivityCardStatus("已结束", true)
        state.isRegistered -> FavoriteActivityCardStatus("已报名", false)
        state.isRegistrationEnded -> FavoriteActivityCardStatus("报名截止", true)
        else -> FavoriteActivityCardStatus("报名中", false)
    }

/**
 * isEnded switches both the background and the text color between gray and orange.
 */
@Composable
internal fun FavoriteActivityStatusTag(label: String, isEnded: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .background(if (isEnded) Color(0xFFF0F0F0) else Color(0xFFFFF1EA), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(label, fontSize = 11.sp, color = if (isEnded) favoriteTextGray else favoriteOrange)
    }
}

/**
 * This button and the two outline buttons below share a 36dp height with an 18dp corner radius
 * (half the height, so the ends are fully round) and zero content padding.
 */
@Composable
internal fun FavoriteFilledButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(18.dp),
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.buttonColors(containerColor = favoriteOrange)
    ) { Text(text, fontSize = 13.sp, color = Color.White) }
}

@Composable
internal fun FavoriteOrangeOutlineButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(18.dp),
        contentPadding = PaddingValues(0.dp),
        border = BorderStroke(1.dp, favoriteOrange)
    ) { Text(text, fontSize = 13.sp, color = favoriteOrange) }
}

@Composable
internal fun FavoriteGrayOutlineButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Only this button greys its label when disabled; the other two keep their label color.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(18.dp),
        contentPadding = PaddingValues(0.dp),
        border = BorderStroke(1.dp, Color(0xFFDDDDDD))
    ) { Text(text, fontSize = 13.sp, color = if (enabled) favoriteTextDark else favoriteTextGray) }
}
