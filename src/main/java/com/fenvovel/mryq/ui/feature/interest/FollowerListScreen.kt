/*
 * Shows the list of users who follow the current user and lets the user follow any of them back.
 * FollowerListScreen reads the list, the refresh and load-more flags, hasMore and the error from
 * FollowerViewModel, and starts the first load when it enters composition. It then builds the
 * lazy-list content for one of three states: a spinner, an empty or retry box, or one
 * FollowerItemCard per follower, with an optional error line added at the end. Refresh and
 * load-more requests from RefreshableLazyColumn go back to the view model. The follow-back result
 * is shown as a success or failure toast.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.utils.CustomToast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.components.resolveGenderIconResId

@Composable
fun FollowerListScreen(onBack: () -> Unit = {}) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so list data and
    // paging flags persist across recompositions instead of being recreated.
    val followerViewModel: FollowerViewModel = viewModel()
    val context = LocalContext.current
    // These values are read once per composition, and the remember keys below depend on them;
    // hasMore is not a key because only RefreshableLazyColumn uses it, not the content lambda.
    val followers = followerViewModel.followers
    val isRefreshing = followerViewModel.isRefreshing
    val isLoadingMore = followerViewModel.isLoadingMore
    val hasMore = followerViewModel.hasMore
    val error = followerViewModel.errorMessage

    // The Unit key never changes, so loadInitial runs when the screen enters composition and not
    // on each recomposition.
    LaunchedEffect(Unit) {
        followerViewModel.loadInitial()
    }

    // The keys must cover every value the lambda captures, including context for the toasts; a
    // missing key would leave the list drawing stale data or callbacks.
    val listContent: LazyListScope.() -> Unit = remember(
        followers, isRefreshing, isLoadingMore, error, followerViewModel, context
    ) {
        {
            // The loading check comes before the empty check so that an empty list with a load in
            // flight shows the spinner, not the empty text. On first open (empty list,
            // isRefreshing true) the spinner shows; if the load then ends with no items and no
            // error, the empty text shows; if it ends with an error, the box shows the retry text.
            if (followers.isEmpty() && (isRefreshing || isLoadingMore)) {
                item {
                    FollowerLoadingContent()
                }
            } else if (followers.isEmpty()) {
                item {
                    FollowerEmptyContent(
                        error = error,
                        onRetry = { followerViewModel.loadInitial() }
                    )
                }
            } else {
                // Each card's follow-back lambda captures that follower's id; the view model
                // reports back ok and a message, and ok selects the success or the failure toast.
                items(followers) { follower ->
                    FollowerItemCard(
                        item = follower,
                        onClick = { },
                        onFollowBack = {
                            followerViewModel.followBack(follower.id) { ok, message ->
                                if (ok) CustomToast.success(context, message) else CustomToast.failure(context, message)
                            }
                        },
                        onMutualClick = { }
                    )
                }
            }

            // This check is outside the branches above, so it applies to all three states. With
            // cards present, a non-timeout error appears below them; with an empty list, it
            // appears under the retry box as well. A timeout error leaves only the retry box, or
            // nothing extra if cards are shown.
            if (error != null && !isTimeoutError(error)) {
                item {
                    FollowerErrorContent(message = error)
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            CommonNavBar(title = "关注我的", onBack = onBack)
            // weight(1f) gives the list all the height below the nav bar. onRefresh and onLoadMore
            // forward to the view model's refresh and loadMore, and the flags and isEmpty are
            // passed from the same snapshot the content lambda uses.
            RefreshableLazyColumn(
                isRefreshing = isRefreshing,
                onRefresh = { followerViewModel.refresh() },
                isLoadingMore = isLoadingMore,
                onLoadMore = { followerViewModel.loadMore() },
                hasMore = hasMore,
                isEmpty = followers.isEmpty(),
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = listContent
            )
        }
    }
}

/**
 * Builds the same layout from fixed data in a plain LazyColumn, so the preview renders with no
 * view model, loading, refresh, or error states.
 */
@Preview
@Composable
fun FollowerListScreenPreview() {
    val mockFollowers = listOf(
        FollowerItem(
            "user_0001",
            "https://cdn.example/images/user/face/9.jpg",
            "用户甲",
            0,
            "",
            "",
            "",
            "2026-03-27T11:41:43.025746+08:00",
            false
        ),
        FollowerItem(
            "user_0002",
            "https://cdn.example/images/user/face/4.jpg",
            "用户乙",
            0,
            "",
            "",
            "",
            "2026-03-26T10:24:58.864738+08:00",
            true
        )
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            CommonNavBar(title = "关注我的", onBack = {})

            // Only the card branch of the live content is used here, with no-op callbacks.
            val previewListContent: LazyListScope.() -> Unit = remember(mockFollowers) {
                {
                    items(mockFollowers) { follower ->
                        FollowerItemCard(
                            item = follower,
                            onClick = { },
                            onFollowBack = { },
                            onMutualClick = { }
                        )
                    }
                }
            }

            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 16.dp),
                content = previewListContent
            )
        }
    }
}

/**
 * Draws one follower row. enabled affects only the two buttons; the row's own click ignores it.
 * isMutual chooses the button: true shows the outlined label wired to onMutualClick, and false
 * shows the filled follow-back label wired to onFollowBack.
 */
@Composable
internal fun FollowerItemCard(
    item: FollowerItem,
    enabled: Boolean = true,
    onClick: () -> Unit,
    onFollowBack: () -> Unit,
    onMutualClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 头像
            val avatarContentDesc: String? = null
            // A non-null avatar URL loads through Coil, with the default avatar shown while
            // loading and on failure. A null URL shows the same default directly. Both use a 50dp
            // circular crop so that rows line up.
            item.avatar?.let { avatarUrl ->
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = avatarContentDesc,
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape),
                    placeholder = painterResource(DefaultImagePlaceholders.avatar),
                    error = painterResource(DefaultImagePlaceholders.avatar),
                    contentScale = ContentScale.Crop
                )
            } ?: Image(
                painter = painterResource(DefaultImagePlaceholders.avatar),
                contentDescription = avatarContentDesc,
                modifier = Modifier
                    .size(50.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) makes the name column take the space between the avatar and the button,
            // which keeps the button at the right edge.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.nickname,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF333333)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // When no icon resource resolves for the gender value, the icon and its 4dp
                    // gap are both left out, so the age text follows the 8dp spacer directly.
                    resolveGenderIconResId(item.gender)?.let { genderIconResId ->
                        Image(
                            painter = painterResource(genderIconResId),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    val ageValue = item.age
                    // Age is shown only when it is positive. For example, 23 renders as "23岁",
                    // while 0 (as in the preview data) hides the label.
                    if (ageValue > 0) {
                        Text(
                            text = "${ageValue}岁",
                            fontSize = 12.sp,
                            color = Color(0xFF444444)
                        )
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                Spacer(modifier = Modifier.width(8.dp))
            }

            Spacer(modifier = Modifier.width(12.dp))

            // 回关/互相关注按钮
            if (item.isMutual) {
                Box(
                    modifier = Modifier
                        .border(1.dp, Color(0xFFFF7E00), RoundedCornerShape(10.dp))
                        .clickable(enabled = enabled) { onMutualClick() }
                        .padding(horizontal = 10.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "互相关注中",
                        fontSize = 14.sp,
                        color = Color(0xFFFF7E00)
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFFFAC09))
                        .clickable(enabled = enabled) { onFollowBack() }
                        .padding(horizontal = 10.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "回关",
                        fontSize = 14.sp,
                        color = Color.White
                    )
                }
            }
        }

        // 分割线
        HorizontalDivider(
            modifier = Modifier.padding(top = 12.dp),
            thickness = 0.5.dp,
            color = Color(0xFFF5F5F5)
        )
    }
}

/**
 * A lazy-list item has no bounded height to fill, so the fixed 320dp box gives the centered
 * spinner a visible area.
 */
@Composable
private fun FollowerLoadingContent() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color(0xFFFD6D03), strokeWidth = 2.dp)
    }
}

/** No followers yet, or the first load failed (then a tap retries). */
@Composable
private fun FollowerEmptyContent(error: String?, onRetry: () -> Unit) {
    // When error is non-null, .then adds the clickable modifier; otherwise it adds the empty
    // Modifier, so the plain empty state ignores taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .then(if (error != null) Modifier.clickable { onRetry() } else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (error != null) "加载失败，点击重试" else "暂无关注我的人",
            color = Color(0xFF999999),
            fontSize = 14.sp
        )
    }
}

/**
 * Shows the raw error string as a centered footer line; the list adds it only for errors that
 * isTimeoutError rejects.
 */
@Composable
private fun FollowerErrorContent(message: String) {
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        color = Color(0xFF999999),
        fontSize = 13.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center
    )
}
