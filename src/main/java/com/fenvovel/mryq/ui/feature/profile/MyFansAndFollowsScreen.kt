/*
 * Renders a two-tab screen listing the current user's fans and followed users, with
 * pull-to-refresh, paging and a follow button on each row. Every list, refresh flag, load-more
 * flag, has-more flag and the set of busy user IDs comes from flows on MyFansAndFollowsViewModel,
 * collected as Compose state. The local selectedTab (0 for fans, 1 for follows) picks which set of
 * flows drives the shared RefreshableLazyColumn and which view model methods refresh, page or
 * follow. Each row's button calls handleFollowAction and reports the outcome through CustomToast;
 * the row stays disabled while its user ID is in busyUserIds.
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.components.resolveGenderIconResId
import com.fenvovel.mryq.utils.CustomToast

@Composable
fun MyFansAndFollowsScreen(
    initialTab: Int = 0,
    onBack: () -> Unit = {},
    viewModel: MyFansAndFollowsViewModel = viewModel()
) {
    // The tab index lives only in this composable; initialTab seeds it on first composition, and
    // later taps overwrite it.
    var selectedTab by remember { mutableStateOf(initialTab) }
    val context = LocalContext.current
    val fansList by viewModel.fansList.collectAsState()
    val isFansRefreshing by viewModel.isFansRefreshing.collectAsState()
    val isFansLoadingMore by viewModel.isFansLoadingMore.collectAsState()
    val fansHasMore by viewModel.fansHasMore.collectAsState()
    val followsList by viewModel.followsList.collectAsState()
    val isFollowsRefreshing by viewModel.isFollowsRefreshing.collectAsState()
    val isFollowsLoadingMore by viewModel.isFollowsLoadingMore.collectAsState()
    val followsHasMore by viewModel.followsHasMore.collectAsState()
    val busyUserIds by viewModel.busyUserIds.collectAsState()

    // Both lists stay collected at all times, so switching tabs shows the other list's last loaded
    // contents at once, without a reload.
    val currentList = if (selectedTab == 0) fansList else followsList
    val currentRefreshing = if (selectedTab == 0) isFansRefreshing else isFollowsRefreshing

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA))
            .systemBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Color(0xFFF7F8FA))
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 34dp icon is also the touch target for onBack, since clickable is applied after
            // size.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "Back",
                modifier = Modifier
                    .size(34.dp)
                    .clickable { onBack() },
                tint = Color(0xFF333333)
            )
            // weight(1f) gives the tab pair all width left between the back icon and the trailing
            // spacer, and Arrangement.Center centers the pair inside that span.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TabItem2(
                    text = "我的粉丝",
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 }
                )
                Spacer(Modifier.width(32.dp))
                TabItem2(
                    text = "关注",
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 }
                )
            }
            // The trailing spacer roughly balances the back icon, so the tab pair sits near the
            // middle of the bar rather than pushed right.
            Spacer(Modifier.size(28.dp))
        }

        val currentLoadingMore = if (selectedTab == 0) isFansLoadingMore else isFollowsLoadingMore
        val currentHasMore = if (selectedTab == 0) fansHasMore else followsHasMore

        // The onRefresh and onLoadMore lambdas read selectedTab when they run, so a gesture after
        // switching tabs goes to the newly selected list.
        RefreshableLazyColumn(
            isRefreshing = currentRefreshing,
            onRefresh = {
                if (selectedTab == 0) viewModel.refreshFans() else viewModel.refreshFollows()
            },
            isLoadingMore = currentLoadingMore,
            onLoadMore = {
                if (selectedTab == 0) viewModel.loadMoreFans() else viewModel.loadMoreFollows()
            },
            hasMore = currentHasMore,
            isEmpty = currentList.isEmpty(),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The empty placeholder appears only when the list is empty and no refresh is running,
            // so a refresh of an empty list emits no rows at all.
            if (currentList.isEmpty() && !currentRefreshing) {
                item {
                    EmptyState(
                        modifier = Modifier.height(360.dp),
                        message = if (selectedTab == 0) "暂无粉丝" else "暂无关注"
                    )
                }
            } else {
                // The busy check uses the busyUserIds snapshot from this composition; when the set
                // changes, the collected state changes and the row recomposes with the new enabled
                // flag.
                items(currentList) { user ->
                    val isBusy = busyUserIds.contains(user.userId)
                    // The handler is remembered per user, view model and context; selectedTab is
                    // not a key, but reading it inside the lambda goes through the state delegate,
                    // so the tab in force at tap time decides the boolean passed to the view
                    // model.
                    val onAction = remember(user, viewModel, context) {
                        {
                            // The label is checked when the tap happens, before the view model can
                            // change the button. The toast therefore describes the action actually
                            // taken: a "回关" row reports a follow, and any other label reports an
                            // unfollow.
                            val isFollowBack = user.buttonState == "回关"
                            viewModel.handleFollowAction(user, selectedTab == 0) { success, message ->
                                if (success) {
                                    CustomToast.success(context, if (isFollowBack) "关注成功" else "取消关注成功")
                                } else {
                                    // A non-null message from the view model wins; a null message
                                    // falls back to the follow or unfollow failure text.
                                    CustomToast.failure(context, message ?: if (isFollowBack) "关注失败" else "取消关注失败")
                                }
                            }
                        }
                    }

                    // When disabled, FanFollowItem leaves out its clickable modifier, so repeated
                    // taps are ignored while a request for this user is in flight.
                    FanFollowItem(user = user, enabled = !isBusy, onAction = onAction)
                }
            }
        }
    }
}

@Composable
fun TabItem2(text: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = if (selected) Color(0xFFFF6B00) else Color(0xFF666666),
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        // Both branches add 7dp below the text: 4dp spacer plus a 3dp bar when selected, or one
        // 7dp spacer otherwise. The tab label therefore keeps its vertical position when selection
        // changes.
        if (selected) {
            Spacer(Modifier.height(4.dp))
            Box(
                Modifier
                    .size(16.dp, 3.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(Color(0xFFFF6B00))
            )
        } else {
            Spacer(Modifier.height(7.dp))
        }
    }
}

@Composable
fun FanFollowItem(
    user: FanFollowUser,
    enabled: Boolean = true,
    onAction: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ifEmpty turns an empty avatarUrl into a null model, so Coil shows the default avatar
        // painter instead of trying to load an empty address; the same painter also covers loading
        // and load errors.
        AsyncImage(
            model = user.avatarUrl.ifEmpty { null },
            contentDescription = null,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape),
            placeholder = painterResource(DefaultImagePlaceholders.avatar),
            error = painterResource(DefaultImagePlaceholders.avatar),
            contentScale = ContentScale.Crop
        )

        Spacer(Modifier.width(12.dp))

        // weight(1f) lets the name and details column take the free width, pushing the action
        // button to the row's end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = user.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF333333)
                )
                Spacer(Modifier.width(4.dp))
                // The gender icon appears only when resolveGenderIconResId returns a resource ID;
                // a null result leaves just the name and spacer.
                resolveGenderIconResId(user.gender)?.let { genderIcon ->
                    Image(
                        painter = painterResource(genderIcon),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // Age and location are joined as one line, for example age 25 and location "上海" give
            // "25岁 | 上海".
            Text(
                text = "${user.age}岁 | ${user.location}",
                fontSize = 13.sp,
                color = Color(0xFF999999)
            )
        }

        // Rows labelled "回关" get a filled orange gradient with white text; every other label gets
        // a pale orange pill with orange text.
        val isFollowBack = user.buttonState == "回关"
        val bgModifier = if (isFollowBack)
            Modifier.background(
                Brush.horizontalGradient(listOf(Color(0xFFFFB347), Color(0xFFFF7B00))),
                RoundedCornerShape(16.dp)
            )
        else
            Modifier.background(Color(0xFFFFF0E5), RoundedCornerShape(16.dp))
        val textColor = if (isFollowBack) Color.White else Color(0xFFFF7B00)

        // Background comes first, then clickable, then padding, so the whole padded pill is both
        // painted and tappable.
        Box(
            modifier = Modifier
                .then(bgModifier)
                .then(if (enabled) Modifier.clickable { onAction() } else Modifier)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // The button shows buttonState as is, so the label text also decides the styling above
            // and the toast chosen in the screen's handler.
            Text(
                text = user.buttonState,
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
