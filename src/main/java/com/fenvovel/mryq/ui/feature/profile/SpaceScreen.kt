/*
 * Builds the member space screen. It decides whether the space belongs to the signed-in user,
 * loads the profile and follower counts, and keeps all header, tab and comment-sheet state in
 * remembered MutableStates. That state is handed down to SpaceScreenContent and the comment sheet.
 * Lists live in SpaceViewModel; SpaceTabEffect drives their first pages and paging per tab, and
 * footers show loading, retry or end. Entering loads the profile, then counts and the first
 * moments page. The comment sheet loads its first page whenever it opens or its target changes.
 * Deletes and blacklisting go through confirm dialogs.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.TopicItem
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.CommentItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommentReplySource
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.NetworkAvatarImage
import com.fenvovel.mryq.ui.components.rememberCommentRepliesState
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.SocialRoutes
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 会员空间：用户资料头部（关注 / 拉黑）、动态 / 活动 / 话题三个分页列表，以及评论弹层。
 * userId 为 "my_id" 或当前登录用户时按"我的空间"展示（可删除自己的内容，不显示关注）。
 */
@Composable
fun SpaceScreen(
    userId: String,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    spaceViewModel: SpaceViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both services are remembered, so each is created once for this composition, not on every
    // recomposition.
    val userApi = remember { NetworkManager.create(UserApiService::class.java) }
    val commentApi = remember { NetworkManager.create(ContentApiService::class.java) }
    // Read on every recomposition; it is empty when nobody is signed in.
    val currentUserId = AuthStorage.getUserId().orEmpty()
    // Keyed on userId only. With no signed-in user, only "my_id" counts as one's own space. The
    // profile response can later switch it on through is_self.
    val isMySpace = remember(userId) { mutableStateOf(userId == "my_id" || (currentUserId.isNotBlank() && userId == currentUserId)) }
    // The id used for requests; "my_id" stands for the signed-in user.
    val displayId = remember(userId) { mutableStateOf(if (userId == "my_id") currentUserId else userId) }

    // Header fields are kept as strings. The counts start as "0" and are replaced by
    // refreshSocialCounts.
    val userName = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    val userGender = remember { mutableStateOf("") }
    val userBio = remember { mutableStateOf("") }
    val fansCount = remember { mutableStateOf("0") }
    val followCount = remember { mutableStateOf("0") }
    val isFollowed = remember { mutableStateOf(false) }
    val isFollowActionLoading = remember { mutableStateOf(false) }
    val showBlacklistSheet = remember { mutableStateOf(false) }
    val isAddingToBlacklist = remember { mutableStateOf(false) }
    // Holds tab index 0, 1 or 3, as set by the sticky header; there is no tab 2.
    val selectedTab = remember { mutableStateOf(0) }
    // A non-null value opens the matching delete confirm dialog.
    val pendingDeleteMoment = remember { mutableStateOf<FeedItemData?>(null) }
    val pendingDeleteTopic = remember { mutableStateOf<TopicItem?>(null) }

    // Comment sheet state. The target id and type name the content being commented on. The maps
    // and set below hold liked flags, like counts and busy ids, each keyed by comment id.
    val commentTargetId = remember { mutableStateOf<String?>(null) }
    val commentTargetType = remember { mutableStateOf<String?>(null) }
    val showCommentSheet = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }
    val replyToCommentId = remember { mutableStateOf<String?>(null) }
    val replyToCommentName = remember { mutableStateOf<String?>(null) }
    val commentTotal = remember { mutableStateOf<Int?>(null) }
    val comments = remember { mutableStateOf<List<CommentItem>>(emptyList()) }
    val isLoadingComments = remember { mutableStateOf(false) }
    val isLoadingMoreComments = remember { mutableStateOf(false) }
    val commentHasMore = remember { mutableStateOf(false) }
    val likedCommentIds = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val commentLikeCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val busyCommentIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isSendingComment = remember { mutableStateOf(false) }
    // The comment list page, counted from 1; it is reset to 1 on each first-page load.
    val commentPage = remember { mutableStateOf(1) }
    // Reply-thread state for content comments, handed to the comment sheet.
    val commentRepliesState = rememberCommentRepliesState(CommentReplySource.CONTENT_COMMENT)

    // 进入页面：加载资料和计数，再加载动态第一页
    LaunchedEffect(displayId.value) {
        // A blank id stops here. For example, userId "my_id" with nobody signed in gives an empty
        // displayId, so nothing loads.
        val id = displayId.value
        if (id.isBlank()) return@LaunchedEffect
        // Success with null data changes nothing. An error only shows a toast; counts and the feed
        // still load afterwards.
        when (val r = safeApiCall { userApi.getUserInfo(id) }) {
            is NetworkResult.Success -> r.data?.let { info ->
                userName.value = info.nickname.orEmpty()
                avatarUrl.value = info.avatar.orEmpty()
                userGender.value = info.gender.orEmpty()
                userBio.value = info.bio.orEmpty()
                isFollowed.value = info.is_following == true
                // Only ever turns own-space on; a false is_self leaves the earlier decision in
                // place.
                if (info.is_self == true) isMySpace.value = true
            }
            is NetworkResult.Error -> CustomToast.failure(context, r.exception.message ?: "用户信息加载失败")
        }
        // Launched in the screen scope, so it runs alongside the feed fetch instead of being
        // awaited here.
        refreshSocialCounts(scope, userApi, fansCount, followCount, id)
        // The moments tab's first page is loaded only here; SpaceTabEffect pages it further.
        spaceViewModel.fetchUserFeed(id)
    }

    // 打开评论弹层时加载第一页评论
    LaunchedEffect(showCommentSheet.value, commentTargetId.value) {
        // The keys are the sheet flag and the target id. The type is read as it stands when the
        // effect runs.
        val targetId = commentTargetId.value
        val targetType = commentTargetType.value
        // Continues only with the sheet open and both target fields non-blank. Closing the sheet
        // re-runs the effect, which then returns here.
        if (!showCommentSheet.value || targetId.isNullOrBlank() || targetType.isNullOrBlank()) return@LaunchedEffect
        isLoadingComments.value = true
        commentPage.value = 1
        when (val r = safeApiCall { fetchSpaceComments(commentApi, targetType, targetId) }) {
            is NetworkResult.Success -> {
                val list = r.data?.list.orEmpty()
                comments.value = list
                commentTotal.value = r.data?.total
                // A page of 20 or more entries marks more as available. For example, 20 items set
                // commentHasMore, while 12 clear it.
                commentHasMore.value = list.size >= 20
                // Liked flags and counts are rebuilt from this page only, keyed by comment id,
                // replacing any earlier entries.
                likedCommentIds.value = list.associate { it.id to it.liked }
                commentLikeCounts.value = list.associate { it.id to it.likeCount }
            }
            is NetworkResult.Error -> CustomToast.failure(context, r.exception.message ?: "加载评论失败")
        }
        // Cleared after both success and error.
        isLoadingComments.value = false
    }

    // The screen body gets displayId, or the raw userId while displayId is blank, plus the shared
    // state holders. The returned function is called with the Scaffold padding.
    Scaffold(containerColor = Color(0xFFF7F8FA)) { paddingValues ->
        SpaceScreenContent(
            displayId.value.ifBlank { userId }, spaceViewModel, userName, avatarUrl, fansCount, followCount, context,
            onBack, onNavigate, scope, userApi, commentTargetId, commentTargetType, showCommentSheet, isMySpace,
            selectedTab, userGender, userBio, isFollowed, isFollowActionLoading, showBlacklistSheet, displayId,
            pendingDeleteMoment, pendingDeleteTopic,
        )(paddingValues)
    }

    // The sheet is composed only while showCommentSheet is true.
    if (showCommentSheet.value) {
        SpaceScreenCommentSheetContent(
            commentText, showCommentSheet, replyToCommentId, replyToCommentName, scope, commentApi, context,
            commentTargetId, commentTargetType, commentRepliesState, spaceViewModel, commentTotal, comments,
            isLoadingComments, isLoadingMoreComments, commentHasMore, likedCommentIds, commentLikeCounts,
            busyCommentIds, isSendingComment, commentPage,
        )()
    }

    // pendingDeleteMoment is cleared before the delete call, so the dialog closes at once. The
    // result message is shown as a success or failure toast. A null moment id is sent as an empty
    // string.
    pendingDeleteMoment.value?.let { moment ->
        ConfirmDialog(
            title = "删除动态",
            message = "删除后不可恢复，确定删除吗？",
            onDismiss = { pendingDeleteMoment.value = null },
            onConfirm = {
                pendingDeleteMoment.value = null
                spaceViewModel.deleteMoment(moment.id.orEmpty()) { ok, msg ->
                    if (ok) CustomToast.success(context, msg) else CustomToast.failure(context, msg)
                }
            },
            isDanger = true
        )
    }
    // Same flow for topics, using topic_id.
    pendingDeleteTopic.value?.let { topic ->
        ConfirmDialog(
            title = "删除话题",
            message = "删除后不可恢复，确定删除吗？",
            onDismiss = { pendingDeleteTopic.value = null },
            onConfirm = {
                pendingDeleteTopic.value = null
                spaceViewModel.deleteTopic(topic.topic_id) { ok, msg ->
                    if (ok) CustomToast.success(context, msg) else CustomToast.failure(context, msg)
                }
            },
            isDanger = true
        )
    }
    // Confirm does not close this dialog itself. The sheet flag, the loading flag and onBack all
    // go to addToBlacklist, and isConfirming follows isAddingToBlacklist.
    if (showBlacklistSheet.value) {
        ConfirmDialog(
            title = "加入黑名单",
            message = "拉黑后将不再看到对方的内容，确定拉黑吗？",
            onDismiss = { showBlacklistSheet.value = false },
            onConfirm = {
                scope.launch {
                    // Launched in the screen scope because the suspend call cannot run inside the
                    // click handler.
                    addToBlacklist(context, onBack, isAddingToBlacklist, userApi, displayId.value, showBlacklistSheet)
                }
            },
            isConfirming = isAddingToBlacklist.value,
            isDanger = true
        )
    }
}

/** 头部：返回、头像昵称简介、粉丝 / 关注数，他人空间显示关注和拉黑按钮。 */
@Composable
internal fun HeaderSection(
    isMySpace: Boolean,
    userName: String,
    avatarUrl: String,
    userGender: String,
    userBio: String,
    fansCount: String,
    followCount: String,
    isFollowed: Boolean,
    isFollowActionLoading: Boolean,
    context: Context,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    onShowBlacklist: () -> Unit,
    onFollowToggle: () -> Unit,
) {
    // statusBarsPadding keeps the back row below the system status bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(bottom = 16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(32.dp).clickable { onBack() },
                tint = Color(0xFF333333)
            )
            Spacer(Modifier.weight(1f))
            // The blacklist and follow controls appear only in other users' spaces.
            if (!isMySpace) {
                Text(
                    text = "拉黑",
                    fontSize = 14.sp,
                    color = Color(0xFF999999),
                    modifier = Modifier.clickable { onShowBlacklist() }.padding(8.dp)
                )
            }
        }
        Row(modifier = Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            NetworkAvatarImage(avatarUrl = avatarUrl, contentDescription = "头像", modifier = Modifier.size(64.dp).clip(CircleShape))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(userName.ifBlank { "用户" }, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF202020))
                // An unknown gender value gives an empty label, which the filter below drops. The
                // bio is never blank after its placeholder. For example, gender "male" with an
                // empty bio shows "男 · 这个人很懒，什么都没写~".
                val genderText = when (userGender) { "male" -> "男"; "female" -> "女"; else -> "" }
                val bio = userBio.ifBlank { "这个人很懒，什么都没写~" }
                Text(listOf(genderText, bio).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 13.sp, color = Color(0xFF999999), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (!isMySpace) {
                // Disabled while a follow request runs. The button is grey when followed and
                // orange otherwise.
                Button(
                    onClick = onFollowToggle,
                    enabled = !isFollowActionLoading,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (isFollowed) Color(0xFFEEEEEE) else Color(0xFFFF7A45))
                ) {
                    Text(if (isFollowed) "已关注" else "关注", color = if (isFollowed) Color(0xFF666666) else Color.White)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Counts are shown as the given strings, not reformatted.
        Row(modifier = Modifier.padding(horizontal = 20.dp)) {
            Text("$fansCount 粉丝", fontSize = 14.sp, color = Color(0xFF333333))
            Spacer(Modifier.width(20.dp))
            Text("$followCount 关注", fontSize = 14.sp, color = Color(0xFF333333))
        }
    }
}

/** 关注 / 取关成功后先本地加减粉丝数，计数不会小于 0。 */
internal fun updateFansCountOptimistic(fansCount: MutableState<String>, delta: Int) {
    // Non-numeric text counts as 0. For example, "12" with delta 1 gives "13", and "0" with -1
    // stays "0".
    fansCount.value = ((fansCount.value.toIntOrNull() ?: 0) + delta).coerceAtLeast(0).toString()
}

/** 从 user/summary 重新读取粉丝数和关注数；失败时保留当前值。 */
internal fun refreshSocialCounts(
    scope: CoroutineScope,
    userApi: UserApiService,
    fansCount: MutableState<String>,
    followCount: MutableState<String>,
    targetUserId: String,
) {
    // Errors are ignored, leaving the current counts. A successful response with null data also
    // changes nothing.
    scope.launch {
        val r = safeApiCall { fetchUserSummary(userApi, targetUserId) }
        if (r is NetworkResult.Success) {
            r.data?.let {
                fansCount.value = it.followersCount.toString()
                followCount.value = it.followingCount.toString()
            }
        }
    }
}

/** 切换标签或用户时回到列表顶部。 */
internal suspend fun ScrollToTopEffect(listState: LazyListState) = resetListScroll(listState)

/**
 * 当前标签页为空时加载第一页；滑到底且可加载时加载下一页。动态页第一页由进入页面时加载。
 */
internal fun SpaceTabEffect(
    spaceViewModel: SpaceViewModel,
    targetUserId: String?,
    canLoadMore: State<Boolean>,
    selectedTab: MutableState<Int>,
    isMySpace: MutableState<Boolean>,
) {
    // Falls back to the signed-in user's id when targetUserId is null, and does nothing when
    // neither exists.
    val id = targetUserId ?: AuthStorage.getUserId() ?: return
    when (selectedTab.value) {
        // Tab 0 only pages, and only when canLoadMore is true.
        0 -> if (canLoadMore.value) spaceViewModel.loadMoreUserFeed(id)
        1 -> when {
            // A first page is fetched only when the list is empty, no tab load is running and
            // there is no refresh error, so a failed first load is not retried on each call.
            // Otherwise the list pages when canLoadMore allows.
            spaceViewModel.activities.isEmpty() && !spaceViewModel.isLoadingTab && spaceViewModel.activitiesRefreshError == null -> spaceViewModel.fetchMyActivities(id)
            canLoadMore.value -> spaceViewModel.loadMoreMyActivities(id)
        }
        // Topics follow the same rule; any other tab value does nothing.
        3 -> when {
            spaceViewModel.topics.isEmpty() && !spaceViewModel.isLoadingTab && spaceViewModel.topicsRefreshError == null -> spaceViewModel.fetchMyTopics(id)
            canLoadMore.value -> spaceViewModel.loadMoreMyTopics(id)
        }
    }
}

/**
 * Pairs of tab index and label. The index, not the list position, is what selectedTab stores.
 */
private val spaceTabs = listOf(0 to "动态", 1 to "活动", 3 to "话题")

/** 吸顶标签栏：滚过头部后补上状态栏高度。 */
@Composable
internal fun LazyItemScope.SpaceStickyHeader(
    statusBarTopPadding: Dp,
    showTopBar: State<Boolean>,
    selectedTab: MutableState<Int>,
) {
    // Adds the status bar height on top only while showTopBar is true, so the pinned tabs sit
    // below the system bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(top = if (showTopBar.value) statusBarTopPadding else 0.dp)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        spaceTabs.forEach { (index, label) ->
            val selected = selectedTab.value == index
            // Tapping a label only sets selectedTab; no loading starts here.
            Text(
                text = label,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                color = if (selected) Color(0xFFFF7A45) else Color(0xFF666666),
                modifier = Modifier.clickable { selectedTab.value = index }
            )
        }
    }
}

/** 列表底部：加载中、失败重试或没有更多。 */
@Composable
private fun SpaceLoadMoreFooter(isLoading: Boolean, error: String?, hasMore: Boolean, onRetry: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        // Order matters: loading wins over an error, and an error wins over the end marker. An
        // idle list with more pages left shows an empty box.
        when {
            isLoading -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            error != null -> Text("加载失败，点击重试", fontSize = 13.sp, color = Color(0xFFFF7A45), modifier = Modifier.clickable { onRetry() })
            !hasMore -> Text("没有更多了", fontSize = 13.sp, color = Color(0xFFBBBBBB))
        }
    }
}

/**
 * Retry uses targetUserId, else the signed-in id, else an empty string.
 */
@Composable
internal fun LazyItemScope.UserFeedLoadMore(spaceViewModel: SpaceViewModel, targetUserId: String?) {
    val id = targetUserId ?: AuthStorage.getUserId().orEmpty()
    SpaceLoadMoreFooter(spaceViewModel.isLoadingMoreFeed, spaceViewModel.feedLoadMoreError, spaceViewModel.feedHasMore) {
        spaceViewModel.retryLoadMoreUserFeed(id)
    }
}

/**
 * Same footer for the activity list, with its own loading, error and has-more fields.
 */
@Composable
internal fun LazyItemScope.ActivitiesLoadMore(spaceViewModel: SpaceViewModel, targetUserId: String?, isMySpace: MutableState<Boolean>) {
    val id = targetUserId ?: AuthStorage.getUserId().orEmpty()
    SpaceLoadMoreFooter(spaceViewModel.isLoadingMoreActivities, spaceViewModel.activitiesLoadMoreError, spaceViewModel.activitiesHasMore) {
        spaceViewModel.retryLoadMoreMyActivities(id)
    }
}

/**
 * Same footer for the topic list.
 */
@Composable
internal fun LazyItemScope.TopicsLoadMore(spaceViewModel: SpaceViewModel, targetUserId: String?, isMySpace: MutableState<Boolean>) {
    val id = targetUserId ?: AuthStorage.getUserId().orEmpty()
    SpaceLoadMoreFooter(spaceViewModel.isLoadingMoreTopics, spaceViewModel.topicsLoadMoreError, spaceViewModel.topicsHasMore) {
        spaceViewModel.retryLoadMoreMyTopics(id)
    }
}

/** 一张内容卡：正文、点赞 / 评论，自己的空间可删除。 */
@Composable
private fun SpaceCard(
    title: String?,
    text: String,
    meta: String,
    likeCount: Int,
    isLiked: Boolean,
    commentCount: Int,
    onClick: () -> Unit,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onDelete: (() -> Unit)?,
    onFavorite: (() -> Unit)? = null,
) {
    // The whole card calls onClick. The like, comment, delete and favorite labels have their own
    // clickables inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { onClick() }
            .padding(14.dp)
    ) {
        // The title and its spacer appear only for a non-blank title. The body text is capped at 6
        // lines.
        if (!title.isNullOrBlank()) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF202020), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
        }
        if (text.isNotBlank()) Text(text, fontSize = 15.sp, color = Color(0xFF333333), maxLines = 6, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(meta, fontSize = 12.sp, color = Color(0xFF999999), modifier = Modifier.weight(1f))
            // The delete and favorite labels are drawn only when their callbacks are non-null.
            if (onDelete != null) {
                Text("删除", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.clickable { onDelete() }.padding(horizontal = 8.dp))
            }
            Text(
                text = "${if (isLiked) "已赞" else "赞"} $likeCount",
                fontSize = 13.sp,
                color = if (isLiked) Color(0xFFFF7A45) else Color(0xFF666666),
                modifier = Modifier.clickable { onLike() }.padding(horizontal = 8.dp)
            )
            Text("评论 $commentCount", fontSize = 13.sp, color = Color(0xFF666666), modifier = Modifier.clickable { onComment() }.padding(start = 8.dp))
            if (onFavorite != null) {
                Text("收藏", fontSize = 13.sp, color = Color(0xFF666666), modifier = Modifier.clickable { onFavorite() }.padding(start = 16.dp))
            }
        }
    }
}

/** 空间里的一条活动：点开活动详情，点赞 / 评论 / 收藏。 */
@Composable
internal fun SpaceActivityCard(
    item: com.fenvovel.mryq.model.ActivityItem,
    onNavigate: (NavRoute) -> Unit,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onFavorite: () -> Unit,
) {
    // The location serves as body text and start_time as the meta line. The like count falls back
    // to stats.like_count, then 0, the same as toggleActivityLike. Delete is never offered for
    // activities.
    SpaceCard(
        title = item.title,
        text = item.location_name.orEmpty(),
        meta = item.start_time,
        likeCount = item.like_count ?: item.stats?.like_count ?: 0,
        isLiked = item.is_liked == true,
        commentCount = item.comment_count ?: 0,
        onClick = { onNavigate(InterestRoutes.activityDetail(item.activity_id)) },
        onLike = onLike,
        onComment = onComment,
        onDelete = null,
        onFavorite = onFavorite,
    )
}

