/*
 * Provides the building blocks of the friends-circle screen: the top tabs, the nearby filter
 * overlay, empty and location prompts, feed and nearby cards, and the message tab with its chat,
 * interaction and new-friend lists. The message tab keeps its sub-tab index in a SavedStateHandle
 * and moves to the nearby tab by writing friendsCircleSelectedTab there. Each list gets its own
 * view model through viewModel(), starts loading when shown, and shows a retry or empty row only
 * after loading has ended with nothing to show. Small helpers turn distances, times and
 * NearbyContentItem getters into display values.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.NearbyContentItem
import com.fenvovel.mryq.ui.components.NetworkAvatarImage
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.FeedItem
import com.fenvovel.mryq.ui.components.FeedItemActions
import com.fenvovel.mryq.ui.components.LocationUnavailableEmptyState
import com.fenvovel.mryq.ui.feature.interest.FollowerItem
import com.fenvovel.mryq.ui.feature.interest.FollowerViewModel
import com.fenvovel.mryq.ui.feature.interest.InteractionNotificationViewModel
import com.fenvovel.mryq.ui.feature.interest.model.FriendViewModel
import com.fenvovel.mryq.ui.feature.message.ConversationListViewModel
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.DateUtils
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState

/** 趣友圈主色（选中 Tab、按钮、强调文字）。 */
val friendsCircleAccent = Color(0xFFFD6D03)

/** 趣友圈页面底色。 */
val friendsCircleBackground = Color(0xFFF7F7F7)

/**
 * Tab labels in index order; selectedTab and onTabClick use these indices, and the message
 * sub-tabs jump to index 1, 附近.
 */
private val FriendsCircleTabs = listOf("动态", "附近", "消息")

/**
 * Every filter option the overlay offers maps onto a content filter of the same name.
 */
fun resolveNearbyContentFilter(contentType: NearbyContentFilter): NearbyContentFilter = contentType

// Property views of the NearbyContentItem getters, as the nearby rows read them.
internal val NearbyContentItem.displayGroupName: String get() = getDisplayGroupName()
internal val NearbyContentItem.groupId: String? get() = getGroupId()
internal val NearbyContentItem.displayTitle: String get() = getDisplayTitle()
internal val NearbyContentItem.groupMemberLabel: String get() = getGroupMemberLabel()
internal val NearbyContentItem.groupJoinHint: String get() = getGroupJoinHint()
internal val NearbyContentItem.activityImageUrls: List<String> get() = getActivityImageUrls()
internal val NearbyContentItem.showOrganizerVerifiedBadge: Boolean get() = getShowOrganizerVerifiedBadge()

/** 活动时间段，如 "2024.05.01 10:00-12:00"。 */
internal fun formatActivitySchedule(startTime: String?, endTime: String?): String =
    DateUtils.formatActivityDisplayTimeRange(startTime, endTime)

/** Distances of 1 km and more, with one decimal: 2.46 gives "2.5公里". */
internal fun formatFriendsCircleDistance(distanceKm: Double): String =
    String.format(java.util.Locale.US, "%.1f公里", distanceKm)

/** Relative message time; a value that cannot be formatted is shown trimmed as it is. */
internal fun formatMessageTime(raw: String): String {
    // The value is trimmed first, so surrounding spaces neither reach the formatter nor count as
    // content.
    val trimmed = raw.trim()
    // Blank input gives an empty string rather than the raw spaces.
    if (trimmed.isBlank()) return ""
    return DateUtils.formatRelativeTime(trimmed).ifBlank { trimmed }
}

/**
 * The selected tab is larger, bold and underlined by an accent bar. An optional tabContent, such
 * as the filter button, is pushed to the right end by the weighted spacer.
 */
@Composable
internal fun FriendsCircleTopTabs(
    selectedTab: Int,
    onTabClick: (Int) -> Unit,
    tabContent: (@Composable () -> Unit)?
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FriendsCircleTabs.forEachIndexed { index, label ->
            val selected = index == selectedTab
            Column(
                modifier = Modifier
                    .padding(end = 20.dp)
                    .clickable { onTabClick(index) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = label,
                    fontSize = if (selected) 20.sp else 16.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = if (selected) Color(0xFF1A1A1A) else Color(0xFF666666)
                )
                // The bar is always laid out and only made transparent when the tab is not
                // selected, so the tab height stays the same when the selection changes.
                Box(
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(width = 16.dp, height = 3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (selected) friendsCircleAccent else Color.Transparent)
                )
            }
        }
        Spacer(Modifier.weight(1f))
        tabContent?.invoke()
    }
}

/**
 * A rounded white pill; onClick is expected to open the nearby filter overlay.
 */
@Composable
internal fun FriendsCircleNearbyFilterButton(onClick: () -> Unit) {
    Text(
        text = "筛选",
        color = Color(0xFF333333),
        fontSize = 14.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp)
    )
}

/**
 * Content type and distance chips. A concrete distance without location goes through
 * onStateChange too; the screen parks it until location is available.
 */
@Composable
internal fun FriendsCircleNearbyFilterOverlay(
    visible: Boolean,
    state: FriendsCircleNearbyFilterState,
    onStateChange: (FriendsCircleNearbyFilterState) -> Unit,
    onDismiss: () -> Unit,
    isLocationAvailable: Boolean,
    onActivateLocation: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer column dims the screen, and a tap on it calls onDismiss.
    AnimatedVisibility(visible = visible, modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000))
                .clickable(onClick = onDismiss)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .clickable(enabled = false) {}
                    .padding(16.dp)
            ) {
                Text("内容", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The chips map one to one onto NearbyContentFilter entries, so the selected index
                // is the enum ordinal, and a tap copies the state with the entry at that index.
                FilterChipRow(
                    labels = NearbyContentFilter.entries.map { it.label },
                    selectedIndex = state.contentType.ordinal
                ) { onStateChange(state.copy(contentType = NearbyContentFilter.entries[it])) }
                Spacer(Modifier.height(12.dp))
                Text("距离", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The distance chips work the same way over NearbyDistanceFilter and stay tappable
                // without location.
                FilterChipRow(
                    labels = NearbyDistanceFilter.entries.map { it.label },
                    selectedIndex = state.distance.ordinal
                ) { onStateChange(state.copy(distance = NearbyDistanceFilter.entries[it])) }
                // The hint appears only without location, and tapping it calls onActivateLocation.
                if (!isLocationAvailable) {
                    Text(
                        text = "开启定位后可按距离筛选",
                        color = friendsCircleAccent,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .clickable(onClick = onActivateLocation)
                    )
                }
            }
        }
    }
}

@Composable
private fun FilterChipRow(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // FlowRow wraps chips onto further lines when the labels do not fit on one row.
    FlowRow(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Text(
                text = label,
                color = if (selected) Color.White else Color(0xFF333333),
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (selected) friendsCircleAccent else Color(0xFFF3F3F3))
                    .clickable { onSelect(index) }
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            )
        }
    }
}

@Composable
internal fun FriendsCircleLocationPrompt(onEnableLocation: () -> Unit) {
    // The prompt has a fixed height of 420dp and uses the accent colour for its button.
    LocationUnavailableEmptyState(
        modifier = Modifier
            .fillMaxWidth()
            .height(420.dp),
        tip = "开启定位后，可以看到附近趣友的动态",
        buttonColor = friendsCircleAccent,
        onEnableLocation = onEnableLocation
    )
}

/** No feeds nearby; a failed refresh offers a tap to retry. */
@Composable
internal fun FriendsCircleEmptyState(model: FriendViewModel) {
    // When feedsRefreshError is set, the box becomes clickable to refresh and the text adds the
    // retry hint after the error.
    val error = model.feedsRefreshError
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp)
            .clickable(enabled = error != null) { model.refreshUserFeeds() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (error != null) "$error，点击重试" else "附近还没有动态，去发布第一条吧",
            color = Color(0xFF999999),
            fontSize = 14.sp
        )
    }
}

@Composable
internal fun FriendsCircleFeedCard(
    data: FeedItemData,
    isFollowing: Boolean,
    isFollowBusy: Boolean,
    onNavigate: (String) -> Unit,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onToggleFollow: () -> Unit,
    state: FeedImagePreviewState
) {
    // Follow and unfollow both go to onToggleFollow, and taps are ignored while a follow request
    // is busy.
    val follow: (String) -> Unit = { if (!isFollowBusy) onToggleFollow() }
    // The copied user carries isFollowing, so the button shows the caller's follow state instead
    // of the value inside data; a null user stays null.
    FeedItem(
        data = data.copy(user = data.user?.copy(is_following = isFollowing)),
        onClick = onNavigate,
        card = true,
        actions = FeedItemActions(
            onLike = { _, _ -> onLike() },
            onComment = { onComment() },
            onFollow = follow,
            onUnfollow = follow
        )
    )
}

/** Nearby activity or group row; a group with an activity may open the join sheet. */
@Composable
internal fun FriendsCircleNearbyContentCard(
    item: NearbyContentItem,
    onNavigate: (String) -> Unit,
    onShowGroupJoinSheet: (NearbyContentItem) -> Unit
) {
    // isGroup picks the row type, and only group rows receive the join sheet callback.
    if (item.isGroup()) {
        FriendsCircleNearbyGroupItem(item = item, onNavigate = onNavigate, onShowJoinSheet = onShowGroupJoinSheet)
    } else {
        FriendsCircleNearbyActivityItem(item = item, onNavigate = onNavigate)
    }
}

@Composable
internal fun FriendsCircleMessageEmptyState(
    type: FriendsCircleMessageEmptyType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The empty message and action label for each sub-tab; the callers pass the nearby-tab switch
    // as onClick for CHAT and NEW_FRIEND.
    val (message, action) = when (type) {
        FriendsCircleMessageEmptyType.CHAT -> "还没有群聊" to "去附近看看"
        FriendsCircleMessageEmptyType.INTERACTION -> "还没有互动消息" to "去发动态"
        FriendsCircleMessageEmptyType.NEW_FRIEND -> "还没有新朋友" to "去附近看看"
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = message, color = Color(0xFF999999), fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            text = action,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(friendsCircleAccent)
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 8.dp)
        )
    }
}

@Composable
internal fun FriendsCircleChatCard(item: FriendsCircleChatItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        NetworkAvatarImage(item.avatar, null, Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a short nickname take only its own width, so the source tag
                // sits right after it, while a long nickname is cut with an ellipsis before the
                // time.
                Text(
                    text = item.nickname,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF1A1A1A),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                if (item.sourceTag.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    Text(text = item.sourceTag, fontSize = 11.sp, color = friendsCircleAccent)
                }
                // Pushes the time to the right end of the row.
                Spacer(Modifier.weight(1f))
                Text(text = item.time, fontSize = 12.sp, color = Color(0xFF999999))
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.preview,
                    fontSize = 13.sp,
                    color = Color(0xFF999999),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Hidden at zero; any count above 99 shows as 99+, so 120 shows 99+.
                if (item.unreadCount > 0) {
                    Text(
                        text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString(),
                        color = Color.White,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Color(0xFFFF3B30))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    )
                }
            }
        }
    }
}

/**
 * 消息 Tab：聊天（我的群聊）、互动（点赞/评论通知）、新朋友（关注我的人）三个分栏；
 * 选中的分栏存放在 [savedStateHandle] 中。
 */
@Composable
internal fun FriendsCircleMessageTab(
    onTabChange: (String) -> Unit,
    savedStateHandle: SavedStateHandle
) {
    // The sub-tab index lives in the SavedStateHandle under this key, so it survives recreation,
    // and writing to the key recomposes through the flow.
    val subTabIndex by savedStateHandle
        .getStateFlow("friendsCircleMessageSubTab", 0)
        .collectAsStateWithLifecycle()
    // coerceIn keeps a stale or out-of-range saved index from breaking the entries lookup; a saved
    // 5 falls back to the last sub-tab.
    val subTab = FriendsCircleMessageSubTab.entries[subTabIndex.coerceIn(0, FriendsCircleMessageSubTab.entries.lastIndex)]
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // A click only writes the ordinal back to the handle, and the flow above then moves
            // the selection.
            FriendsCircleMessageSubTab.entries.forEach { tab ->
                Text(
                    text = tab.label,
                    fontSize = 15.sp,
                    fontWeight = if (tab == subTab) FontWeight.Bold else FontWeight.Normal,
                    color = if (tab == subTab) friendsCircleAccent else Color(0xFF666666),
                    modifier = Modifier.clickable { savedStateHandle["friendsCircleMessageSubTab"] = tab.ordinal }
                )
            }
        }
        when (subTab) {
            // The empty-state action writes 1 to friendsCircleSelectedTab, the index of 附近 in
            // FriendsCircleTabs.
            FriendsCircleMessageSubTab.CHAT -> FriendsCircleChatList(onTabChange) {
                savedStateHandle["friendsCircleSelectedTab"] = 1
            }
            // onTabChange serves as the navigation callback of every list.
            FriendsCircleMessageSubTab.INTERACTION -> FriendsCircleInteractionList(onTabChange)
            FriendsCircleMessageSubTab.NEW_FRIEND -> FriendsCircleNewFriendList(onTabChange) {
                savedStateHandle["friendsCircleSelectedTab"] = 1
            }
        }
    }
}

@Composable
private fun FriendsCircleChatList(onNavigate: (String) -> Unit, onNavigateToNearbyTab: () -> Unit) {
    val model: ConversationListViewModel = viewModel()
    // loadInitial runs each time the list enters composition, for example each time the chat
    // sub-tab is picked.
    LaunchedEffect(Unit) { model.loadInitial() }
    val conversations = model.conversations
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // While the first load runs with no items nothing is drawn; the error-or-empty row appears
        // only after it ends.
        if (conversations.isEmpty()) {
            if (!model.isInitialLoading) {
                item {
                    FriendsCircleChatListErrorOrEmpty(
                        errorMessage = model.errorMessage.orEmpty(),
                        onNavigateToNearbyTab = onNavigateToNearbyTab,
                        onRefresh = { model.refresh() }
                    )
                }
            }
        } else {
            items(
                count = conversations.size,
                key = FriendsCircleChatListKey({ it.id }, conversations),
                contentType = FriendsCircleChatListContentType(FriendsCircleChatListNullKey, conversations)
            ) { index ->
                FriendsCircleChatListItem(index, conversations, onNavigate, conversations)
            }
        }
    }
}

@Composable
private fun FriendsCircleInteractionList(onNavigate: (String) -> Unit) {
    val model: InteractionNotificationViewModel = viewModel()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Loads on every return to the tab; loadInitial keeps a list already shown.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to an owner that is already resumed replays ON_RESUME at once, so the
        // first load starts right away and runs again on every later resume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.loadInitial()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        FriendsCircleInteractionDisposable(lifecycleOwner, observer)
    }
    val interactions = model.interactions
    // Created once while the list stays in composition and handed, with a remembered scope and the
    // context, to each interaction row.
    val contentApi = remember { NetworkManager.create(ContentApiService::class.java) }
    val itemContent = FriendsCircleInteractionListItem(
        interactions, rememberCoroutineScope(), contentApi, LocalContext.current, onNavigate, interactions
    )
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        if (interactions.isEmpty()) {
            if (!model.isInitialLoading) {
                item {
                    FriendsCircleInteractionListErrorOrEmpty(
                        errorMessage = model.errorMessage.orEmpty(),
                        onNavigate = onNavigate,
                        onRefresh = { model.refresh() }
                    )
                }
            }
        } else {
            items(
                count = interactions.size,
                key = FriendsCircleInteractionKey({ it.id }, interactions),
                contentType = FriendsCircleInteractionContentType(FriendsCircleInteractionNullKey, interactions)
            ) { index -> itemContent(this, index) }
        }
    }
}

@Composable
private fun FriendsCircleNewFriendList(onNavigate: (String) -> Unit, onNavigateToNearbyTab: () -> Unit) {
    val model: FollowerViewModel = viewModel()
    val context = LocalContext.current
    LaunchedEffect(Unit) { model.loadInitial() }
    val followers = model.followers
    // Follow-back goes through the view model, and the message it reports is shown as a success or
    // failure toast.
    val itemContent = FriendsCircleNewFriendListItem(followers, model.busyUserIds, { id ->
        model.followBack(id) { ok, message ->
            if (ok) CustomToast.success(context, message) else CustomToast.failure(context, message)
        }
    }, context, onNavigate)
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        if (followers.isEmpty()) {
            // Here the empty row waits on isRefreshing, while the other two lists wait on
            // isInitialLoading.
            if (!model.isRefreshing) {
                // Only an error message that isTimeoutError accepts gets the retry view; any other
                // error, or none, shows the new-friend empty state.
                item {
                    // A failed load offers a retry, as the chat and interaction lists do.
                    if (model.errorMessage.orEmpty().isTimeoutError()) {
                        Box(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
                            NetworkErrorState(modifier = Modifier.fillMaxSize(), onRetry = { model.refresh() })
                        }
                    } else FriendsCircleMessageEmptyState(
                        type = FriendsCircleMessageEmptyType.NEW_FRIEND,
                        onClick = onNavigateToNearbyTab,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(360.dp)
                    )
                }
            }
        } else {
            items(
                count = followers.size,
                key = FriendsCircleNewFriendKey({ it.id }, followers),
                contentType = FriendsCircleNewFriendContentType(FriendsCircleNewFriendNullKey, followers)
            ) { index -> itemContent(this, index) }
        }
    }
}

/** 新朋友的来源标签：已互关显示“互相关注”，否则“关注了你”。 */
internal fun resolveNewFriendSourceTag(follower: FollowerItem): String =
    if (follower.isMutual) "互相关注" else "关注了你"

/** 新朋友一行：头像、昵称、来源与时间；未互关时右侧为“回关”按钮，请求中置灰。 */
@Composable
internal fun FriendsCircleNewFriendCard(
    item: FriendsCircleNewFriendItem,
    busy: Boolean,
    onFollowBack: () -> Unit,
    onNavigate: () -> Unit
) {
    // A tap on the row calls onNavigate; the follow-back pill has its own click handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onNavigate)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar is round here, while chat rows use a rounded square.
        NetworkAvatarImage(item.avatar, null, Modifier.size(52.dp).clip(CircleShape))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.nickname,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF1A1A1A),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // The source tag and the time are joined by two spaces on one line.
            Text(text = "${item.sourceTag}  ${item.time}", fontSize = 12.sp, color = Color(0xFF999999))
        }
        // Mutual follows get a plain label instead of the button, so onFollowBack is never offered
        // to them.
        if (item.isMutual) {
            Text(text = "互相关注", fontSize = 13.sp, color = Color(0xFF999999))
        } else {
            // While busy, the pill turns grey and its click is disabled, so a second follow-back
            // cannot start until busy clears.
            Text(
                text = "回关",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (busy) Color(0xFFCCCCCC) else friendsCircleAccent)
                    .clickable(enabled = !busy, onClick = onFollowBack)
                    .padding(horizontal = 14.dp, vertical = 5.dp)
            )
        }
    }
}
