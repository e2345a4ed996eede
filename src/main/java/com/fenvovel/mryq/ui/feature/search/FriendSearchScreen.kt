/*
 * Lets the user type a keyword, run a friend search through FriendViewModel, and shows a spinner,
 * an error, an empty state or a result list. The keyword and a "has searched" flag live in
 * saveable state here. Results, loading and error flags, in-flight add requests and the add-result
 * toast are read from the view model. Each result row sends a friend request through vm.addFriend
 * or opens the user's space route. The view model publishes each add result as a toast pair, which
 * this screen shows and then clears.
 */
package com.fenvovel.mryq.ui.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.feature.interest.model.FriendSearchResultItem
import com.fenvovel.mryq.ui.feature.interest.model.FriendViewModel
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

/**
 * The accent is shared by the loading spinner and the add-friend button.
 */
private val FriendSearchAccent = Color(0xFFFD6D03)

/**
 * 找趣友：按昵称或手机号搜索用户，点「加好友」发送好友申请，点一行进入对方主页。
 */
@Composable
fun FriendSearchScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    vm: FriendViewModel = viewModel(),
) {
    // The context is used only to show toasts from the effect below.
    val context = LocalContext.current
    // rememberSaveable keeps the typed keyword across configuration changes and process
    // recreation.
    var keyword by rememberSaveable { mutableStateOf("") }
    // This flag separates "never searched" (the plain list, empty) from "searched and found
    // nothing" (the empty-state message). A blank keyword resets it to false.
    var searched by rememberSaveable { mutableStateOf(false) }

    // The view model reports each add result once; the toast clears it.
    LaunchedEffect(vm.friendAddToast) {
        // A null toast ends the effect at once. This also happens when clearFriendAddToast sets it
        // to null and the effect restarts on that change.
        val (ok, message) = vm.friendAddToast ?: return@LaunchedEffect
        if (ok) CustomToast.success(context, message) else CustomToast.failure(context, message)
        vm.clearFriendAddToast()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        // searchFriends is still called with a blank keyword. Only the `searched` flag treats
        // blank input differently.
        SearchTopBarContent(
            searchText = keyword,
            onSearchTextChange = { keyword = it },
            onBack = onBack,
            onSearch = {
                searched = keyword.isNotBlank()
                vm.searchFriends(keyword)
            },
        )
        // weight(1f) gives this box all the height left under the search bar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val results = vm.friendSearchResults
            // Branch order matters. The spinner shows only when there are no results yet, so a
            // repeat search keeps the old list visible while it loads. An error comes before the
            // "not found" state. Before any search with no results, the empty LazyColumn is shown.
            when {
                vm.isFriendSearching && results.isEmpty() ->
                    CircularProgressIndicator(color = FriendSearchAccent, modifier = Modifier.align(Alignment.Center))
                vm.friendSearchError != null -> WenbanEmptyState(
                    modifier = Modifier.fillMaxSize(),
                    message = vm.friendSearchError.orEmpty(),
                )
                searched && results.isEmpty() -> WenbanEmptyState(
                    modifier = Modifier.fillMaxSize(),
                    message = "没有找到相关用户",
                    subMessage = "换个昵称或手机号试试",
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // userId is the item key, so ids must be unique within the results, because
                    // LazyColumn rejects duplicate keys. Routes.space can return null, and then
                    // the tap does nothing.
                    items(results, key = { it.userId }) { item ->
                        FriendSearchRow(
                            item = item,
                            isAdding = item.userId in vm.addingFriendIds,
                            onClick = { Routes.space(item.userId)?.let(onNavigate) },
                            onAdd = { vm.addFriend(item.userId) },
                        )
                        // The 76dp inset is 16dp row padding + 48dp avatar + 12dp spacer, so the
                        // divider starts under the text column, not under the avatar.
                        HorizontalDivider(modifier = Modifier.padding(start = 76.dp), thickness = 0.5.dp, color = Color(0xFFF0F0F0))
                    }
                }
            }
        }
    }
}

/**
 * One result row: a round avatar, a nickname with an optional one-line subtitle, and a trailing
 * status label or add button chosen by friendStatus.
 */
@Composable
private fun FriendSearchRow(
    item: FriendSearchResultItem,
    isAdding: Boolean,
    onClick: () -> Unit,
    onAdd: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The grey background shows inside the circle while the avatar loads, or when no image is
        // available.
        AsyncImage(
            model = item.avatar,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(48.dp).clip(CircleShape).background(Color(0xFFEEEEEE)),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = item.nickname, color = Color(0xFF1A1A1A), fontSize = 16.sp)
            // A null subtitle leaves only the nickname in the column.
            item.subtitle?.let {
                Text(text = it, color = Color(0xFF999999), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Only strangers can be asked; the other states show as a plain label.
        when (item.friendStatus) {
            "friend" -> FriendStatusLabel("已是好友")
            "requested" -> FriendStatusLabel("已申请")
            "blacklisted" -> FriendStatusLabel("已拉黑")
            else -> Text(
                text = if (isAdding) "发送中" else "加好友",
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(FriendSearchAccent)
                    .clickable(enabled = !isAdding, onClick = onAdd)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * A grey, non-clickable label used for the friend states that can't be requested again.
 */
@Composable
private fun FriendStatusLabel(text: String) {
    Text(text = text, color = Color(0xFF999999), fontSize = 14.sp)
}
