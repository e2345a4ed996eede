/*
 * Shows the blacklist screen: a nav bar above a refreshable, paged list of blocked users, with all
 * data and load state coming from BlacklistViewModel. Each composition reads the view model's
 * list, loading flags, hasMore and errorMessage, starts the first load once, and then shows one of
 * three things: a skeleton, an error or empty state, or user rows. Each row can open that user's
 * space through a route, or ask the view model to remove the user. The view model reports the
 * result of a removal through a callback that shows a toast, and removingUserIds decides which row
 * shows a spinner.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.navigation.routes.ProfileRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * When the caller passes no viewModel, viewModel() supplies the one scoped to the current
 * ViewModelStoreOwner. Passing one in lets callers share or replace it.
 */
@Composable
fun BlacklistScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    viewModel: BlacklistViewModel = viewModel()
) {
    // The context is captured during composition because the toasts fire inside click and result
    // callbacks, and LocalContext can't be read there.
    val context = LocalContext.current
    val items = viewModel.items
    val isRefreshing = viewModel.isRefreshing
    val isLoadingMore = viewModel.isLoadingMore
    val hasMore = viewModel.hasMore
    val errorMessage = viewModel.errorMessage

    // With Unit as the key, this runs when the screen enters composition but not on later
    // recompositions. If the screen leaves and re-enters composition, loadInitial is called again.
    LaunchedEffect(Unit) {
        viewModel.loadInitial()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        CommonNavBar(title = "黑名单", onBack = onBack)

        RefreshableLazyColumn(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refresh() },
            isLoadingMore = isLoadingMore,
            onLoadMore = { viewModel.loadMore() },
            hasMore = hasMore,
            noMoreText = "已经全部加载完毕",
            isEmpty = items.isEmpty(),
            contentPadding = PaddingValues(bottom = 24.dp),
            modifier = Modifier.weight(1f)
        ) {
            // The skeleton shows only while there are no items and a load is running. Once items
            // exist, a pull-to-refresh keeps the current rows visible. Example: on first open,
            // items is empty and isRefreshing is true, so seven skeleton rows appear.
            if (items.isEmpty() && (isRefreshing || isLoadingMore)) {
                item {
                    RefreshableSkeletonList(rowCount = 7) { rowModifier ->
                        FollowListRowSkeleton(modifier = rowModifier, showFollowButton = false)
                    }
                }
            } else if (items.isEmpty()) {
                // An empty list with no load running means either the data really is empty or the
                // last load failed.
                item {
                    // fillParentMaxHeight makes the box as tall as the list viewport, so the state
                    // is centred on screen and not at the top.
                    Box(
                        modifier = Modifier
                            .fillParentMaxHeight()
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Only an errorMessage that isTimeoutError accepts gets the retry view,
                        // whose retry calls refresh. Every other case falls through to the plain
                        // empty message.
                        if (errorMessage.isTimeoutError()) {
                            NetworkErrorState(
                                onRetry = { viewModel.refresh() }
                            )
                        } else {
                            // The 120dp bottom padding lifts the empty message above the true
                            // centre of the box.
                            WenbanEmptyState(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 120.dp),
                                message = "暂无黑名单",
                                subMessage = "你还没有拉黑任何人",
                                0.dp
                            )
                        }
                    }
                }
            } else {
                // 无边框用户列表
                items(items, key = { it.userId }) { item ->
                    val isRemoving = viewModel.removingUserIds.contains(item.userId)

                    // ProfileRoutes.space may return no path for this userId. In that case a toast
                    // appears and no navigation happens.
                    val onItemClick: () -> Unit = {
                        val path = ProfileRoutes.space(item.userId)
                        if (path != null) {
                            onNavigate(path)
                        } else {
                            CustomToast.info(context, "用户不存在")
                        }
                    }
                    // The view model calls back with a success flag and an optional message. A
                    // failure with no message shows the generic failure text.
                    val onRemove: () -> Unit = {
                        viewModel.removeFromBlacklist(item.userId) { success, message ->
                            if (success) {
                                CustomToast.success(context, "已移出黑名单")
                            } else {
                                CustomToast.failure(context, message ?: "移除失败")
                            }
                        }
                    }
                    // isRemoving comes from removingUserIds per row, so only the row whose removal
                    // is pending is disabled. Because rows are keyed by userId, a removed user's
                    // row keeps its identity while the list changes.
                    BlacklistUserRow(
                        item = item,
                        isRemoving = isRemoving,
                        onClick = onItemClick,
                        onRemove = onRemove
                    )
                }
            }
        }
    }
}

/**
 * The row has two separate tap targets that do not overlap: the avatar-and-name area opens the
 * user's space, and the button removes the user from the blacklist.
 */
@Composable
private fun BlacklistUserRow(
    item: BlacklistItem,
    isRemoving: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 头像和昵称（可点击进入用户空间）
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same default avatar is used while the image loads and when it fails, so an
                // empty or broken avatar URL still shows an image.
                AsyncImage(
                    model = item.avatar,
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape),
                    placeholder = painterResource(DefaultImagePlaceholders.avatar),
                    error = painterResource(DefaultImagePlaceholders.avatar),
                    contentScale = ContentScale.Crop
                )

                Spacer(modifier = Modifier.width(12.dp))

                // The parent row has weight 1f, so it takes the width the button leaves over. A
                // long nickname is therefore cut off with an ellipsis on one line instead of
                // pushing the button off screen.
                Text(
                    text = item.nickname,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF333333),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // 移除黑名单按钮
            Surface(
                onClick = onRemove,
                shape = RoundedCornerShape(16.dp),
                color = RemoveButtonBgColor,
                enabled = !isRemoving
            ) {
                // The padding here sets the button's size. That keeps the 16dp spinner and the
                // text label at roughly the same footprint, so the row does not jump when they
                // swap.
                Box(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // While a removal is pending, the spinner replaces the label and the Surface
                    // has enabled set to false. Repeated taps therefore cannot call onRemove again
                    // for the same user.
                    if (isRemoving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = RemoveButtonTextColor
                        )
                    } else {
                        Text(
                            text = "移除黑名单",
                            color = RemoveButtonTextColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }

        // 分割线（细线）
        HorizontalDivider(
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0)
        )
    }
}

// 移除黑名单按钮颜色
private val RemoveButtonTextColor = Color(0xFFFF7043)
/**
 * The pale background pairs with RemoveButtonTextColor, which colours both the label and the
 * spinner.
 */
private val RemoveButtonBgColor = Color(0xFFFFF2F2)
