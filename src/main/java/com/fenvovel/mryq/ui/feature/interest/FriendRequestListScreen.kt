/*
 * Shows friend requests in two tabs, received (tab 0) and sent (tab 1), with every piece of state
 * read from FriendRequestViewModel on each recomposition. The selected tab picks which list and
 * which has-more flag feed the shared RefreshableLazyColumn. Pull-to-refresh goes to
 * viewModel.refresh and scrolling to the end goes to viewModel.loadMore. The view model's
 * loadInitial runs once when the screen enters composition. FriendRequestItemCard draws one
 * request, and statusLabel turns a status string into the text shown when no actions or message
 * apply.
 */
package com.fenvovel.mryq.ui.feature.interest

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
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
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.utils.DateUtils

/**
 * Both callbacks default to no-ops, and the view model defaults to the one that viewModel()
 * returns for the current owner, so callers may pass nothing.
 */
@Composable
fun FriendRequestListScreen(
    onBack: () -> Unit = {},
    onUserClick: (String) -> Unit = {},
    viewModel: FriendRequestViewModel = viewModel()
) {
    val selectedTab = viewModel.selectedTab
    // The list and the has-more flag both key off selectedTab, so changing tabs swaps the data
    // shown without any fetch from this screen. Any value other than 0 is treated as the sent tab.
    val dataList = if (selectedTab == 0) viewModel.receivedRequests else viewModel.sentRequests
    val isRefreshing = viewModel.isRefreshing
    val isLoadingMore = viewModel.isLoadingMore
    val hasMore = if (selectedTab == 0) viewModel.receivedHasMore else viewModel.sentHasMore
    val errorMessage = viewModel.errorMessage
    val orangeRed = Color(0xFFFD6D03)
    val context = LocalContext.current

    // The Unit key makes this run once each time the screen enters composition, not on
    // recomposition or on a tab change.
    LaunchedEffect(Unit) {
        viewModel.loadInitial()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonNavBar(title = "好友申请", onBackClick = onBack)

            TabRow(
                selectedTabIndex = selectedTab,
                containerColor = Color.White,
                contentColor = orangeRed,
                indicator = { tabPositions ->
                    if (selectedTab < tabPositions.size) {
                        TabRowDefaults.SecondaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                            height = 2.dp,
                            color = orangeRed
                        )
                    }
                },
                divider = {}
            ) {
                Tab(
                    selected = selectedTab == 0,
                    onClick = { viewModel.selectTab(0) },
                    text = receivedTabLabel(selectedTab, orangeRed)
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { viewModel.selectTab(1) },
                    text = sentTabLabel(selectedTab, orangeRed)
                )
            }

            // weight(1f) gives the list all the height left below the nav bar and the tabs.
            RefreshableLazyColumn(
                isRefreshing = isRefreshing,
                onRefresh = { viewModel.refresh() },
                isLoadingMore = isLoadingMore,
                onLoadMore = { viewModel.loadMore() },
                hasMore = hasMore,
                isEmpty = dataList.isEmpty(),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // The empty-state item appears only when the list is empty and no refresh is
                // running. It receives errorMessage and the tab, so it can differ for a failed
                // load and for each tab.
                if (dataList.isEmpty() && !isRefreshing) {
                    item {
                        emptyListContent(errorMessage, viewModel, selectedTab)
                    }
                } else {
                    items(
                        count = dataList.size,
                        key = { index -> dataList[index].requestId }
                    ) { index ->
                        friendRequestItemContent(dataList, index, selectedTab, viewModel, context, onUserClick)
                    }
                }

                // The error footer appears only over a non-empty list, because the empty case
                // already gets errorMessage above. Messages that isTimeoutError accepts never get
                // a footer.
                if (errorMessage != null && !isTimeoutError(errorMessage) && dataList.isNotEmpty()) {
                    item { errorFooterContent(errorMessage) }
                }
            }
        }
    }
}

/**
 * showActions decides whether the reject and accept buttons appear. isLoading swaps those buttons
 * for a spinner. onClick covers only the avatar and text row.
 */
@Composable
private fun FriendRequestItemCard(
    item: FriendRequestUiItem,
    showActions: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    val orangeRed = Color(0xFFFD6D03)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // Only this top row is clickable. The action row sits outside it, so tapping accept or
        // reject never also fires onClick.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null avatar falls back to the default placeholder resource as the model. The same
            // resource is the loading and error painter, so a missing or failing image always
            // shows the default avatar.
            AsyncImage(
                model = item.avatar ?: DefaultImagePlaceholders.avatar,
                contentDescription = item.nickname,
                modifier = Modifier
                    .size(50.dp)
                    .clip(CircleShape),
                placeholder = painterResource(DefaultImagePlaceholders.avatar),
                error = painterResource(DefaultImagePlaceholders.avatar),
                contentScale = ContentScale.Crop
            )

            Spacer(modifier = Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f, fill = false) lets the name keep its natural width when it fits,
                    // with the date right after it. It shrinks and ellipsizes only when a long
                    // name would push the date out of the row.
                    Text(
                        text = item.nickname,
                        modifier = Modifier.weight(1f, fill = false),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF333333),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // The time appears only for a non-blank createdAt. The raw string is formatted
                    // by DateUtils.formatDateTime.
                    if (item.createdAt.isNotBlank()) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = DateUtils.formatDateTime(item.createdAt),
                            fontSize = 12.sp,
                            color = Color(0xFF999999)
                        )
                    }
                }

                // A non-blank message always wins. The status label appears only when there is no
                // message and no actions. For example, a request with no message, showActions
                // false and status "accepted" shows "已通过".
                if (!item.message.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = item.message,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        color = Color(0xFF666666)
                    )
                } else if (!showActions) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = statusLabel(item.status),
                        fontSize = 13.sp,
                        color = Color(0xFF999999)
                    )
                }
            }
        }

        if (showActions) {
            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While isLoading is true, both buttons are replaced by the spinner, so the same
                // request cannot be accepted or rejected twice while a call is in flight.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = orangeRed,
                        strokeWidth = 2.dp
                    )
                } else {
                    OutlinedButton(
                        onClick = onReject,
                        modifier = Modifier.height(36.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFF666666)
                        ),
                        border = BorderStroke(1.dp, Color(0xFFDDDDDD)),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp)
                    ) {
                        Text("拒绝")
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    Button(
                        onClick = onAccept,
                        modifier = Modifier.height(36.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orangeRed
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp)
                    ) {
                        Text("同意", color = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Matching ignores case, so "Accepted" and "ACCEPTED" both map to "已通过". Null or any other value,
 * such as "pending", falls to the waiting-for-approval text.
 */
private fun statusLabel(status: String?): String {
    return when (status?.lowercase()) {
        "accepted" -> "已通过"
        "rejected" -> "已拒绝"
        else -> "等待对方通过"
    }
}

/** Tab title; the selected tab is drawn bold in the accent colour. */
private fun receivedTabLabel(selectedTab: Int, accent: Color): @Composable () -> Unit =
    { FriendRequestTabText("收到的", selectedTab == 0, accent) }

private fun sentTabLabel(selectedTab: Int, accent: Color): @Composable () -> Unit =
    { FriendRequestTabText("发出的", selectedTab == 1, accent) }

@Composable
private fun FriendRequestTabText(text: String, selected: Boolean, accent: Color) {
    Text(
        text = text,
        color = if (selected) accent else Color(0xFF666666),
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    )
}

/**
 * A failed load offers a tap to retry; otherwise the empty text depends on the tab.
 */
@Composable
private fun emptyListContent(errorMessage: String?, viewModel: FriendRequestViewModel, selectedTab: Int) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .then(if (errorMessage != null) Modifier.clickable { viewModel.refresh() } else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = when {
                errorMessage != null -> "$errorMessage，点击重试"
                selectedTab == 0 -> "暂无收到的好友申请"
                else -> "暂无发出的好友申请"
            },
            color = Color(0xFF999999),
            fontSize = 14.sp
        )
    }
}

/**
 * Only received requests that are still pending show the accept and reject buttons.
 */
@Composable
private fun friendRequestItemContent(
    dataList: List<FriendRequestUiItem>,
    index: Int,
    selectedTab: Int,
    viewModel: FriendRequestViewModel,
    context: android.content.Context,
    onUserClick: (String) -> Unit
) {
    val item = dataList[index]
    val pending = item.status.isNullOrBlank() || item.status.equals("pending", ignoreCase = true)
    val onResult: (Boolean, String) -> Unit = { ok, message ->
        if (ok) com.fenvovel.mryq.utils.CustomToast.success(context, message)
        else com.fenvovel.mryq.utils.CustomToast.failure(context, message)
    }
    FriendRequestItemCard(
        item = item,
        showActions = selectedTab == 0 && pending,
        isLoading = item.requestId in viewModel.busyRequestIds,
        onClick = { if (item.userId.isNotBlank()) onUserClick(item.userId) },
        onAccept = { viewModel.acceptRequest(item.requestId, onResult) },
        onReject = { viewModel.rejectRequest(item.requestId, onResult) }
    )
}

@Composable
private fun errorFooterContent(errorMessage: String) {
    Text(
        text = errorMessage,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        color = Color(0xFF999999),
        fontSize = 13.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center
    )
}
