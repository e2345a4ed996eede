/*
 * Renders the nearby tab of the friends circle, showing only an enable-location prompt while
 * location is off. Otherwise it turns the filter state into a content filter and radius, asks the
 * view model to load, and merges the model's friend, activity and group lists into one keyed list.
 * Model errors are ranked so that timeouts surface first, and an error replaces the empty-state
 * hint and lets a tap reload. Content cards can open a group join sheet held in local state.
 * Friend rows show avatar, name, distance and city, and navigate to the user's space route.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import coil.compose.AsyncImage

import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.NearbyContentItem
import com.fenvovel.mryq.api.friend.NearbyFriendItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.components.LocationUnavailableEmptyState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.feature.interest.model.FriendViewModel
import com.fenvovel.mryq.ui.navigation.Routes

/**
 * Used both for the avatar image and for the height of the text column beside it, so the name and
 * city lines stay aligned with the avatar.
 */
private val FriendsCircleNearbyAvatarSize = 58.dp

@Composable
fun FriendsCircleNearbyTab(
    onNavigate: (String) -> Unit,
    filterState: FriendsCircleNearbyFilterState,
    locationEnabled: Boolean,
    onEnableLocation: () -> Unit,
    model: FriendViewModel = viewModel()
) {
    // Returning early means the content composable, and the load in its LaunchedEffect, is never
    // entered while location is disabled.
    if (!locationEnabled) {
        LocationUnavailableEmptyState(
            tip = "开启定位后，可以看到附近趣友或活动",
            modifier = Modifier.fillMaxSize(),
            buttonColor = friendsCircleAccent,
            onEnableLocation = onEnableLocation
        )
        return
    }

    FriendsCircleNearbyContent(
        onNavigate = onNavigate,
        filterState = filterState,
        model = model
    )
}

@Composable
private fun FriendsCircleNearbyContent(
    onNavigate: (String) -> Unit,
    filterState: FriendsCircleNearbyFilterState,
    model: FriendViewModel
) {
    val distanceKm = filterState.distance.radiusKm
    val contentFilter = resolveNearbyContentFilter(filterState.contentType)
    // For example, a GROUP filter gives showFriends false and showContent true, so friend rows and
    // friend errors are left out.
    val showFriends = contentFilter == NearbyContentFilter.ALL || contentFilter == NearbyContentFilter.FRIEND
    val showContent = contentFilter == NearbyContentFilter.ALL ||
        contentFilter == NearbyContentFilter.ACTIVITY ||
        contentFilter == NearbyContentFilter.GROUP

    // Keyed on radius and filter, so the load runs again only when one of them changes, not on
    // every recomposition.
    LaunchedEffect(distanceKm, contentFilter) {
        model.loadNearbyTab(contentFilter, distanceKm)
    }

    val users = model.nearbyFriends
    val contentActivities = model.nearbyActivityItems
    val contentGroups = model.nearbyGroupItems

    // The lists and the filter are the keys, so the merged list is rebuilt whenever the model
    // exposes a new list instance or the filter changes.
    val orderedItems = remember(
        users,
        showFriends,
        showContent,
        contentActivities,
        contentGroups,
        contentFilter
    ) {
        buildNearbyListEntries(
            showFriends = showFriends,
            showContent = showContent,
            contentType = contentFilter,
            friends = users,
            activities = contentActivities,
            groups = contentGroups
        )
    }

    val emptyTitle = when (contentFilter) {
        NearbyContentFilter.FRIEND -> "暂无附近趣友"
        NearbyContentFilter.ACTIVITY -> "暂无附近活动"
        NearbyContentFilter.GROUP -> "暂无附近群聊"
        else -> "暂无附近内容"
    }
    val emptyMessage = when (contentFilter) {
        NearbyContentFilter.FRIEND -> "附近暂无相关趣友，试试扩大筛选范围"
        NearbyContentFilter.ACTIVITY -> "附近暂无相关活动，试试扩大筛选范围"
        NearbyContentFilter.GROUP -> "附近暂无相关群聊，试试扩大筛选范围"
        else -> "换个筛选条件试试，或稍后再来看看"
    }

    // Order matters: a timeout from any source wins, even one unrelated to the current filter.
    // Example: with FRIEND selected, a plain friends error and a group timeout both set, the group
    // timeout is shown. In ALL, the content error is preferred over the groups error. Non-timeout
    // errors for hidden categories are ignored.
    val nearbyErrorMessage = when {
        isTimeoutError(model.nearbyFriendsError) -> model.nearbyFriendsError
        isTimeoutError(model.nearbyContentError) -> model.nearbyContentError
        isTimeoutError(model.nearbyGroupsError) -> model.nearbyGroupsError
        showFriends && model.nearbyFriendsError != null -> model.nearbyFriendsError
        showContent && contentFilter == NearbyContentFilter.ACTIVITY && model.nearbyContentError != null ->
            model.nearbyContentError
        showContent && contentFilter == NearbyContentFilter.GROUP && model.nearbyGroupsError != null ->
            model.nearbyGroupsError
        showContent && contentFilter == NearbyContentFilter.ALL && model.nearbyContentError != null ->
            model.nearbyContentError
        showContent && contentFilter == NearbyContentFilter.ALL && model.nearbyGroupsError != null ->
            model.nearbyGroupsError
        else -> null
    }
    // A null value means no sheet is shown, and setting an item from a card shows the sheet for
    // that item.
    var activeGroupSheetItem by remember { mutableStateOf<NearbyContentItem?>(null) }
    // Each sheet callback clears the item before it navigates, so the sheet is already closed when
    // the new route opens.
    activeGroupSheetItem?.let { item ->
        FriendsCircleNearbyGroupJoinSheet(
            item = item,
            onDismiss = { activeGroupSheetItem = null },
            onRegisterActivity = { activityId ->
                activeGroupSheetItem = null
                onNavigate(Routes.registrationInfo(activityId))
            },
            onLearnActivity = { activityId ->
                activeGroupSheetItem = null
                onNavigate(Routes.activityDetail(activityId))
            },
            onEnterGroup = { groupId, groupName ->
                activeGroupSheetItem = null
                onNavigate(Routes.groupChat(groupId, groupName = groupName))
            }
        )
    }
    // Pull-to-refresh passes true as the third argument, unlike the initial load and the
    // empty-state tap. Paging is off because the whole nearby list arrives in one load.
    RefreshableLazyColumn(
        isRefreshing = model.isNearbyRefreshing,
        onRefresh = { model.loadNearbyTab(contentFilter, distanceKm, true) },
        onRetry = { },
        isLoadingMore = false, onLoadMore = {},
        hasMore = false,
        isEmpty = orderedItems.isEmpty(),
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentPadding = PaddingValues(bottom = 16.dp)
    ) {
        // An empty list becomes one item that fills the viewport, so the empty or error message is
        // centred on screen.
        if (orderedItems.isEmpty()) {
            item {
                // On error the message replaces the empty hint and a tap reloads
                FriendsCircleNearbyEmptyState(
                    title = emptyTitle,
                    message = nearbyErrorMessage ?: emptyMessage,
                    modifier = Modifier
                        .fillParentMaxSize()
                        .clickable(enabled = nearbyErrorMessage != null) {
                            // The same call as the LaunchedEffect, without the refresh flag, and
                            // it is only reachable while an error message is showing.
                            model.loadNearbyTab(contentFilter, distanceKm)
                        }
                )
            }
        } else {
            // Rows are keyed by stableKey so they keep their identity when lists reload, and a
            // duplicate key makes the lazy list throw.
            items(
                items = orderedItems,
                key = { entry -> entry.stableKey }
            ) { item ->
                when (item) {
                    is NearbyListEntry.Friend -> {
                        FriendsCircleNearbyListItem(
                            user = item.user,
                            onNavigate = onNavigate
                        )
                    }

                    is NearbyListEntry.Activity -> {
                        // Activity and group entries use the same card and differ only in entry
                        // type. Any card can set the sheet item through this callback.
                        FriendsCircleNearbyContentCard(
                            item = item.item,
                            onNavigate = onNavigate,
                            onShowGroupJoinSheet = { activeGroupSheetItem = it }
                        )
                    }

                    is NearbyListEntry.Group -> {
                        FriendsCircleNearbyContentCard(
                            item = item.item,
                            onNavigate = onNavigate,
                            onShowGroupJoinSheet = { activeGroupSheetItem = it }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the list with friends first, then activities, then groups. Example: under ALL, 2 friends,
 * 3 activities and 1 group give F,F,A,A,A,G. ACTIVITY drops the groups and GROUP drops the
 * activities. Empty input lists give an empty result, which the caller shows as the empty state.
 */
private fun buildNearbyListEntries(
    showFriends: Boolean,
    showContent: Boolean,
    contentType: NearbyContentFilter,
    friends: List<NearbyFriendItem>,
    activities: List<NearbyContentItem>,
    groups: List<NearbyContentItem>
): List<NearbyListEntry> {
    val items = mutableListOf<NearbyListEntry>()
    if (showFriends) {
        items.addAll(friends.map { NearbyListEntry.Friend(it) })
    }
    if (showContent) {
        if (contentType != NearbyContentFilter.GROUP) {
            items.addAll(activities.map { NearbyListEntry.Activity(it) })
        }
        if (contentType != NearbyContentFilter.ACTIVITY) {
            items.addAll(groups.map { NearbyListEntry.Group(it) })
        }
    }
    return items
}

/**
 * The caller's modifier comes before the white background, so size and click handling set by the
 * caller cover the whole block.
 */
@Composable
internal fun FriendsCircleNearbyEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.not_dw_data),
            contentDescription = null,
            modifier = Modifier.size(180.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = title,
            color = Color(0xFF333333),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 40.dp),
            color = Color(0xFF999999),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
    }
}

@Composable
internal fun FriendsCircleNearbyListItem(
    user: NearbyFriendItem,
    onNavigate: (String) -> Unit
) {
    // A null user_id becomes an empty string before it is passed to Routes.space.
    val targetId = user.user_id?.toString().orEmpty()
    val targetRoute = Routes.space(targetId)
    // Falls back to the same fixed anonymous name when the nickname is null or blank.
    val displayName = user.nickname?.toString()?.ifBlank { "匿名用户" } ?: "匿名用户"
    val cityLabel = resolveNearbyCityLabel(user)
    val distanceLabel = resolveNearbyDistanceLabel(user.distance)

    // The click has no indication, so there is no ripple, and it is enabled only when the route is
    // non-null.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = targetRoute != null,
                onClick = { targetRoute?.let(onNavigate) }
            ),
        color = Color.White
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null or blank avatar uses the placeholder resource, which is also the painter
            // shown while loading and on error.
            val avatarUrl = user.avatar?.takeIf { it.isNotBlank() } ?: DefaultImagePlaceholders.avatar
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(FriendsCircleNearbyAvatarSize)
                    .clip(CircleShape),
                placeholder = painterResource(DefaultImagePlaceholders.avatar),
                error = painterResource(DefaultImagePlaceholders.avatar),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The column is exactly as tall as the avatar. With a city, SpaceBetween puts the name
            // at the top and the city at the bottom. Without one, the name line is centred.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(FriendsCircleNearbyAvatarSize),
                verticalArrangement = if (cityLabel.isNotBlank()) {
                    Arrangement.SpaceBetween
                } else {
                    Arrangement.Center
                },
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = displayName,
                            color = Color(0xFF333333),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The label is blank for a distance of zero or less, so the spacer and text
                    // are skipped together.
                    if (distanceLabel.isNotBlank()) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = distanceLabel,
                            color = Color(0xFF999999),
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                }
                if (cityLabel.isNotBlank()) {
                    Text(
                        text = cityLabel,
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

private fun resolveNearbyCityLabel(user: NearbyFriendItem): String {
    // A null city gives an empty string, and trimming makes a whitespace-only city blank, which
    // hides the city line and centres the name.
    return user.city?.toString()?.trim().orEmpty()
}

/**
 * Values up to 0 give no label. Below 1 km the value is shown in metres, truncated by toInt: 0.35
 * becomes 350 and 0.9996 becomes 999. Values of 1 or more go to formatFriendsCircleDistance.
 */
private fun resolveNearbyDistanceLabel(distance: Double): String {
    if (distance <= 0) return ""
    return if (distance < 1) {
        "距您约${(distance * 1000).toInt()}米"
    } else {
        "距您约${formatFriendsCircleDistance(distance)}"
    }
}
