/*
 * Shows a scrollable list of clubs held by DiscoverFunClubViewModel, with a fallback panel when
 * the list is empty, and one card per club with a join, leave or "created" badge. The screen reads
 * clubs, isRefreshing, isLoadingMore, hasMore and errorMessage from the view model and passes
 * refresh and loadMore back to the list component. Each card decides ownership from owner_id and
 * is_join. Its taps either navigate, show a toast, or call joinClub or leaveClub and report the
 * result through CustomToast.
 */
package com.fenvovel.mryq.ui.feature.funclub

import android.content.Context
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.api.club.ClubItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.feature.club.isCurrentUserClubOwner
import com.fenvovel.mryq.ui.feature.funclub.model.DiscoverFunClubViewModel
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CustomToast

@Composable
fun DiscoverFunClubScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so list state
    // survives recomposition instead of being rebuilt on every frame.
    val viewModel: DiscoverFunClubViewModel = viewModel()
    val context = LocalContext.current

    Scaffold(containerColor = Color(0xFFF6F6F6)) { paddingValues ->
        if (viewModel.clubs.isEmpty() && !viewModel.isRefreshing) {
            Box(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                // The retry panel is chosen only when isTimeoutError accepts the stored
                // errorMessage; it calls the same refresh used by pull-to-refresh.
                if (isTimeoutError(viewModel.errorMessage)) {
                    NetworkErrorState(
                        modifier = Modifier.fillMaxWidth().height(300.dp),
                        onRetry = { viewModel.refresh() }
                    )
                } else {
                    // Any other empty result, including no error at all, lands here with a fixed
                    // "no club data" text.
                    EmptyState(modifier = Modifier.height(300.dp), text = "暂无俱乐部数据")
                }
            }
        } else {
            // Paging state is passed straight through; whether another page is requested depends
            // on hasMore and isLoadingMore as the view model reports them.
            RefreshableLazyColumn(
                refreshing = viewModel.isRefreshing,
                onRefresh = { viewModel.refresh() },
                loadingMore = viewModel.isLoadingMore,
                onLoadMore = { viewModel.loadMore() },
                hasMore = viewModel.hasMore,
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Rows are supplied without a key, so Compose ties each row to its position in
                // clubs rather than to the club id.
                items(viewModel.clubs) { item ->
                    // 从 ViewModel 列表中获取最新数据快照（确保 isJoin 等状态同步）
                    val freshItem = viewModel.clubs.find { it.id == item.id } ?: item

                    // The view model and context are handed to every card so join or leave
                    // requests and their toasts can be issued from inside the row.
                    DiscoverFunClubCard(
                        item = freshItem,
                        viewModel = viewModel,
                        context = context,
                        onNavigate = onNavigate
                    )
                }
            }
        }
    }
}

/**
 * Renders one club row whose only state comes from item and the current user check; changes to
 * is_join appear only after the view model publishes a new list.
 */
@Composable
fun DiscoverFunClubCard(
    item: ClubItem,
    viewModel: DiscoverFunClubViewModel,
    context: Context,
    onNavigate: (String) -> Unit
) {
    // 自己创建的俱乐部不能申请，只能在“我的俱乐部”里查看
    val isOwnClub = isCurrentUserClubOwner(item.owner_id)
    // Tapping an owned club shows a toast instead of opening the detail route; every other club
    // navigates with its id.
    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            if (isOwnClub) {
                CustomToast.info(context, "请在「我的俱乐部」中查看")
            } else {
                onNavigate(InterestRoutes.clubDetail(item.id))
            }
        },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(modifier = Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The cover is cropped to fill an 80dp square with 8dp rounded corners, so covers of
            // any aspect ratio occupy the same space.
            AsyncImage(
                model = item.cover_image,
                contentDescription = item.name,
                modifier = Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the text column all width left after the image, spacers and the
            // fixed 72dp badge, so long names cannot push the badge off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    item.description,
                    fontSize = 13.sp,
                    color = Color(0xFF444444),
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text("成员: ${item.member_count}人", fontSize = 12.sp, color = Color(0xFF666666))
            }

            Spacer(modifier = Modifier.width(8.dp))

            // Branch order matters: ownership is checked before is_join, so a club the user owns
            // shows "已创建" even when is_join is also true.
            Box(modifier = Modifier.align(Alignment.CenterVertically)) {
                when {
                    // 自己创建的俱乐部 → 已创建
                    isOwnClub -> {
                        Surface(
                            modifier = Modifier.size(72.dp, 32.dp),
                            shape = RoundedCornerShape(16.dp),
                            color = Color(0xFFFFF3EB)
                        ) { Box(contentAlignment = Alignment.Center) {
                            Text("已创建", color = Color(0xFF666666), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        } }
                    }
                    // 已加入 → 退出
                    item.is_join -> {
                        Surface(
                            modifier = Modifier.size(72.dp, 32.dp).clickable {
                                // The callback receives a success flag and an optional message; a
                                // null message on failure falls back to the default "failed to
                                // leave" text.
                                viewModel.leaveClub(item.id) { ok, msg ->
                                    if (ok) CustomToast.success(context, "退出俱乐部成功")
                                    else CustomToast.failure(context, msg ?: "退出俱乐部失败")
                                }
                            },
                            shape = RoundedCornerShape(16.dp),
                            color = Color(0xFFF5F5F5)
                        ) { Box(contentAlignment = Alignment.Center) {
                            Text("退出", color = Color(0xFF666666), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        } }
                    }
                    // 未加入 → 加入
                    else -> {
                        Surface(
                            modifier = Modifier.size(72.dp, 32.dp).clickable {
                                // Mirrors the leave action: success shows a fixed toast, and a
                                // failure shows the returned message or, if it is null, the
                                // default "failed to join" text.
                                viewModel.joinClub(item.id) { ok, msg ->
                                    if (ok) CustomToast.success(context, "加入俱乐部成功")
                                    else CustomToast.failure(context, msg ?: "加入俱乐部失败")
                                }
                            },
                            shape = RoundedCornerShape(16.dp),
                            color = Color(0xFF4A72F6)
                        ) { Box(contentAlignment = Alignment.Center) {
                            Text("加入", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        } }
                    }
                }
            }
        }
    }
}

/**
 * The preview builds the real screen, so it obtains its view model through viewModel() like the
 * running app.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun DiscoverFunClubScreenPreview() {
    DiscoverFunClubScreen()
}
