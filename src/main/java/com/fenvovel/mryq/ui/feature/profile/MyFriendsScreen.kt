/*
 * Shows the user's friend list with pull-to-refresh and paging. MyFriendsViewModel owns the list,
 * the loading flags, hasMore and the refresh error. The screen only reads them and sends refresh
 * and load-more requests back to it. Tapping a friend builds a space route and navigates, or shows
 * a toast when no route can be built.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.friend.FriendItem
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkAvatarImage
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

/**
 * 我的趣友页面：好友列表，下拉刷新、滑到底加载更多；点好友进入其个人空间。
 */
@Composable
fun MyFriendsScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    viewModel: MyFriendsViewModel = viewModel()
) {
    val context = LocalContext.current
    // The list is read straight from the view model, so it is the same object the view model keeps
    // updating.
    val friends = viewModel.friends

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA))
    ) {
        CommonNavBar(title = "我的趣友", onBack = onBack)

        // The view model's flags drive the spinners, and its hasMore decides whether reaching the
        // end asks for more.
        RefreshableLazyColumn(
            isRefreshing = viewModel.isRefreshing,
            onRefresh = { viewModel.refresh() },
            isLoadingMore = viewModel.isLoadingMore,
            onLoadMore = { viewModel.loadMore() },
            hasMore = viewModel.hasMore,
            isEmpty = friends.isEmpty(),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The empty state waits for the refresh to end; a failed refresh shows its error.
            if (friends.isEmpty() && !viewModel.isRefreshing) {
                // A single full-height item keeps the empty state inside the refreshable list, so
                // pull-to-refresh still works when the list has no friends.
                item {
                    EmptyState(
                        modifier = Modifier.height(360.dp),
                        message = viewModel.refreshError ?: "暂无趣友"
                    )
                }
            } else {
                // No item key is given, so rows are tracked by position.
                items(friends) { friend ->
                    MyFriendItem(friend) {
                        // The friend's user id is preferred; the record id is the fallback.
                        val route = Routes.space(friend.friend_user_id ?: friend.id)
                        // Routes.space may return null; a tap then shows a toast instead of
                        // navigating.
                        if (route != null) onNavigate(route) else CustomToast.info(context, "用户不存在")
                    }
                }
            }
        }
    }
}

@Composable
fun MyFriendItem(
    friend: FriendItem,
    onClick: () -> Unit = {}
) {
    // The clip comes before the background and click, so both the white fill and the ripple take
    // the rounded corners; the padding sits inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { onClick() }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar has no content description; the nickname beside it names the row.
        NetworkAvatarImage(
            avatarUrl = friend.avatar,
            contentDescription = null,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
        )
        Spacer(Modifier.width(12.dp))
        // A null or blank nickname shows a fixed anonymous label, and long names are cut to one
        // line with an ellipsis.
        Text(
            text = friend.nickname?.takeIf { it.isNotBlank() } ?: "匿名用户",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
