/*
 * Activity detail page: unless in preview mode it fetches the detail and comments through
 * ActivityDetailViewModel, then takes the ActivityItem from previewItem or the view model. From it
 * the screen derives owner, registration and favorite state and passes that, together with
 * MutableState flags, to the bottom bar and the scrolling content. After the Scaffold the same
 * flags open the bottom sheets for the participant list, comments, organizer management and
 * sharing, which is how taps in child sections reach the sheets. The remaining composables draw
 * single sections of the page, and two plain functions decide the bottom bar's text and state and
 * whether the group chat may be entered.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.RegisteredUser
import com.fenvovel.mryq.model.profileSubtitle
import com.fenvovel.mryq.model.isActivityBeforeStart
import com.fenvovel.mryq.model.isActivityEnded
import com.fenvovel.mryq.model.isCurrentUserOrganizer
import com.fenvovel.mryq.model.isPendingAudit
import com.fenvovel.mryq.model.resolveLocationLabel
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ContentCommentSheet
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.ui.feature.home.details.ActivityDetailViewModel
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * 活动详情页。预览模式（发布前预览）直接展示 [previewItem]，不请求网络，所有点击无效。
 * 页面主体见 [ActivityDetailScreenContent]，底部栏见 [ActivityDetailBottomBarContent]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityDetailScreen(
    activityId: String,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    onActivityAlbum: ((String, List<String>) -> Unit)? = null,
    initialShowCommentSheet: Boolean = false,
    initialHighlightCommentId: String? = null,
    isPreviewMode: Boolean = false,
    previewItem: ActivityItem? = null,
    viewModel: ActivityDetailViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val coverPreviewState = rememberFeedImagePreviewState()
    val showRegistrationSheet = remember { mutableStateOf(false) }
    // Starts from initialShowCommentSheet, so a caller can open the page with the comment sheet
    // already showing.
    val showCommentSheet = remember { mutableStateOf(initialShowCommentSheet) }
    val showManagementSheet = remember { mutableStateOf(false) }
    val showPosterSheet = remember { mutableStateOf(false) }
    val showShareSheet = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }
    val isSendingComment = remember { mutableStateOf(false) }

    // Preview mode and an empty id skip the network. Otherwise the detail and the comments are
    // requested, in that order, each time the id or the mode changes.
    LaunchedEffect(activityId, isPreviewMode) {
        if (!isPreviewMode && activityId.isNotEmpty()) {
            viewModel.fetchActivityDetail(activityId)
            viewModel.fetchChatComments(activityId)
        }
    }

    // In preview mode the view model's activity is ignored completely, even if it holds data.
    val activity = if (isPreviewMode) previewItem else viewModel.activity
    // Compared with == true, so a null activity (not loaded yet) counts as not the owner.
    val isOwner = activity?.isCurrentUserOrganizer() == true
    // Follows the server's flags; the registration flow returns here with a refreshed detail.
    val isRegistered = remember(activity?.is_registered) { mutableStateOf(activity?.is_registered == true) }
    // Keyed on the server flag, so a locally toggled favorite is replaced by the server value
    // whenever a refreshed detail changes is_favorited.
    val isCollected = remember(activity?.is_favorited) { mutableStateOf(activity?.is_favorited == true) }

    // The bottom bar and content receive the MutableState objects themselves rather than their
    // values, so taps there can open the sheets below. Loading and error are forced off in preview
    // mode so the preview item always renders.
    Scaffold(
        containerColor = Color.White,
        topBar = { CommonNavBar(title = "活动详情", onBack = onBack) },
        bottomBar = {
            ActivityDetailBottomBarContent(
                isPreviewMode, activity, context, onNavigate, isOwner, viewModel,
                isRegistered, showPosterSheet, showShareSheet, showManagementSheet, isCollected,
            )()
        },
        // ActivityDetailScreenContent is called as a class, not through the composable function type.
        content = { padding -> ActivityDetailScreenContent(
            isLoading = !isPreviewMode && viewModel.isLoading,
            activity = activity,
            isPreview = isPreviewMode,
            onNavigate = onNavigate,
            context = context,
            onNavigateToAlbum = onActivityAlbum,
            error = if (isPreviewMode) null else viewModel.error,
            showRegistrationSheet = showRegistrationSheet,
            coverPreviewState = coverPreviewState,
            isOwner = isOwner,
            viewModel = viewModel,
            showCommentSheet = showCommentSheet,
            showManagementSheet = showManagementSheet,
            id = activityId,
        )(padding) },
    )

    // Cover preview overlay, composed after the Scaffold so it covers the whole page.
    FeedImagePreviewOverlay(coverPreviewState)

    // Every sheet below needs a loaded activity. While it is null, and always in preview mode, the
    // function stops here, so no sheet can open in preview.
    val current = activity ?: return
    if (isPreviewMode) return

    // 报名名单
    if (showRegistrationSheet.value) {
        // This effect enters composition only while the sheet is shown, so the participants are
        // fetched again on every opening. Dismissing clears them, so a reopened sheet never shows
        // the previous list.
        LaunchedEffect(current.activity_id) { viewModel.fetchActivityParticipants(current.activity_id) }
        ModalBottomSheet(
            onDismissRequest = {
                showRegistrationSheet.value = false
                viewModel.clearActivityParticipants()
            },
            containerColor = Color.White,
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding()) {
                Text(text = "报名名单（${viewModel.participantsTotal}）", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A))
                Spacer(modifier = Modifier.height(12.dp))
                // Order matters: loading first, then the error text, then the empty message. An
                // error is shown even if a list is still held.
                when {
                    viewModel.isLoadingParticipants -> Text(text = "加载中...", color = Color(0xFF999999), fontSize = 14.sp)
                    viewModel.participantsError != null -> Text(text = viewModel.participantsError.orEmpty(), color = Color(0xFF999999), fontSize = 14.sp)
                    viewModel.activityParticipants.isEmpty() -> Text(text = "暂无报名", color = Color(0xFF999999), fontSize = 14.sp)
                    else -> LazyColumn {
                        items(viewModel.activityParticipants.size) { index ->
                            RegistrationItemContent(this, index, viewModel.activityParticipants) { userId ->
                                showRegistrationSheet.value = false
                                // The sheet always closes; navigation to "space/<id>" happens only
                                // for a non-blank user id.
                                userId.takeIf { it.isNotBlank() }?.let { onNavigate("space/$it") }
                            }
                        }
                    }
                }
            }
        }
    }

    // 评论
    if (showCommentSheet.value) {
        // The total comes from the activity's comment_count, not from the size of the loaded
        // comment list.
        ContentCommentSheet(
            comments = viewModel.chatComments,
            busyCommentIds = viewModel.busyChatCommentLikeIds,
            commentText = commentText.value,
            onCommentTextChange = { commentText.value = it },
            commentTotal = current.comment_count,
            isSendingComment = isSendingComment.value,
            onClose = { showCommentSheet.value = false },
            onToggleCommentLike = { id, liked, count -> viewModel.toggleChatCommentLike(id, liked, count) },
            onSendComment = {
                isSendingComment.value = true
                viewModel.postActivityComment(current.activity_id, commentText.value) { ok, msg ->
                    isSendingComment.value = false
                    // On success the input is cleared and the comments are fetched again so the
                    // new one appears. On failure the text stays for a retry, and a toast uses msg
                    // or the default text.
                    if (ok) {
                        commentText.value = ""
                        viewModel.fetchChatComments(current.activity_id)
                    } else {
                        CustomToast.failure(context, msg ?: "评论失败")
                    }
                }
            },
            highlightCommentId = initialHighlightCommentId,
        )
    }

    // 活动管理（发起人）
    if (showManagementSheet.value) {
        // Navigation actions close the sheet before navigating, so it is not showing when the user
        // comes back.
        ModalBottomSheet(onDismissRequest = { showManagementSheet.value = false }, containerColor = Color.White) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding()) {
                ActivityDetailSheetAction("编辑活动") {
                    showManagementSheet.value = false
                    onNavigate(InterestRoutes.modifyActivity(current.activity_id))
                }
                ActivityDetailSheetAction("活动相册") {
                    showManagementSheet.value = false
                    onNavigate(InterestRoutes.activityAlbum(current.activity_id))
                }
                ActivityDetailSheetAction("扫码验票") {
                    showManagementSheet.value = false
                    onNavigate(InterestRoutes.activityScanTicket(current.activity_id))
                }
                // The sheet stays open during the request so the "下架中..." label is visible. On
                // success it closes, shows msg or "已下架" when msg is blank, and reloads the detail
                // so the status and bottom bar update.
                ActivityDetailSheetAction(if (viewModel.isUnpublishingActivity) "下架中..." else "下架活动") {
                    viewModel.unpublishActivity(current.activity_id) { ok, msg ->
                        if (ok) {
                            showManagementSheet.value = false
                            CustomToast.success(context, msg.ifBlank { "已下架" })
                            viewModel.fetchActivityDetail(current.activity_id)
                        } else {
                            CustomToast.failure(context, msg)
                        }
                    }
                }
                // On success the screen is left through onBack instead of reloading the detail; on
                // failure the sheet stays open and the message is toasted.
                ActivityDetailSheetAction(if (viewModel.isDeletingActivity) "删除中..." else "删除活动", color = Color(0xFFE53935)) {
                    viewModel.deleteActivity(current.activity_id) { ok, msg ->
                        if (ok) {
                            showManagementSheet.value = false
                            CustomToast.success(context, msg.ifBlank { "已删除" })
                            onBack()
                        } else {
                            CustomToast.failure(context, msg)
                        }
                    }
                }
            }
        }
    }

    // 分享（海报按钮同样打开分享面板）
    if (showShareSheet.value || showPosterSheet.value) {
        // The poster and share buttons open the same sheet, so dismiss clears both flags; clearing
        // only one would keep the sheet open.
        val dismiss = {
            showShareSheet.value = false
            showPosterSheet.value = false
        }
        ModalBottomSheet(onDismissRequest = dismiss, containerColor = Color.White) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding()) {
                // Each option closes the sheet first, then runs its suspend share action in the
                // screen's scope, which is cancelled if the screen leaves composition.
                ActivityDetailSheetAction("微信好友") {
                    dismiss()
                    scope.launch { shareActivityToWeChatFriend(context, current) }
                }
                ActivityDetailSheetAction("朋友圈") {
                    dismiss()
                    scope.launch { shareActivityAction(context, current) }
                }
                ActivityDetailSheetAction("复制链接") {
                    dismiss()
                    scope.launch { copyActivityLinkAction(context, current) }
                }
            }
        }
    }
}

/**
 * Full-width text row used for every option in the management and share sheets; the default color
 * is the normal text gray.
 */
@Composable
private fun ActivityDetailSheetAction(text: String, color: Color = Color(0xFF333333), onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(text = text, color = color, fontSize = 16.sp)
    }
}

/** 报名名单中的一行：头像、昵称、年龄与地区；点击查看主页。 */
@Composable
internal fun ActivityRegistrationUserCard(user: RegisteredUser, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = user.avatar,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFF0F0F0)),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column {
            // A blank nickname falls back to "用户", and the subtitle line is left out when
            // profileSubtitle returns blank text.
            Text(text = user.nickname.ifBlank { "用户" }, color = Color(0xFF333333), fontSize = 15.sp)
            val sub = user.profileSubtitle()
            if (sub.isNotBlank()) Text(text = sub, color = Color(0xFF999999), fontSize = 12.sp)
        }
    }
}

@Composable
internal fun ActivityDetailCardTitle(text: String) {
    Text(text = text, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A))
}

/** 封面 + 概览（标题、时间、地点、费用、人数）。 */
@Composable
internal fun LazyItemScope.ActivityDetailCover(
    activity: ActivityItem,
    isPreview: Boolean,
    onNavigate: (String) -> Unit,
    coverPreviewState: FeedImagePreviewState,
) {
    with(ActivityDetailHeaderItem(activity, isPreview, onNavigate, coverPreviewState)) { ActivityDetailHeaderItem() }
}

/** 封面轮播：有视频时点击播放视频，否则全屏预览图片。 */
@Composable
internal fun ActivityDetailCoverSection(
    images: List<String>,
    videoUrl: String?,
    onClick: () -> Unit,
    coverPreviewState: FeedImagePreviewState,
) {
    // The page count is read from images.size through the lambda. With no images the pager has
    // zero pages and only the gray 4:3 box is drawn.
    val pagerState = rememberPagerState { images.size }
    // Null and blank URLs both count as no video. With a video, a tap on any page calls onClick;
    // without one, it opens the preview at the tapped page index.
    val hasVideo = !videoUrl.isNullOrBlank()
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(Color(0xFFF0F0F0))) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { page ->
            AsyncImage(
                model = images[page],
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clickable { if (hasVideo) onClick() else coverPreviewState.show(images, page) },
            )
        }
        if (hasVideo) {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "播放",
                tint = Color.White,
                modifier = Modifier.align(Alignment.Center).size(56.dp).clip(CircleShape).background(Color(0x66000000)).padding(8.dp),
            )
        }
        // The counter appears only for two or more images. currentPage is zero-based, so the
        // second of three images reads "2/3".
        if (images.size > 1) {
            Text(
                text = "${pagerState.currentPage + 1}/${images.size}",
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)
                    .background(Color(0x66000000), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

@Composable
internal fun ActivityDetailOverviewSection(activity: ActivityItem) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = activity.title,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF1A1A1A),
                modifier = Modifier.weight(1f),
            )
            // The status badge is drawn only when the label is non-null and not blank.
            activity.display_status_label?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    fontSize = 12.sp,
                    color = Color(0xFFFD6D03),
                    modifier = Modifier.background(Color(0x1AFD6D03), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        ActivityDetailInfoLine("时间", formatActivityDetailTimeRange(activity.start_time, activity.end_time))
        ActivityDetailInfoLine("地点", activity.resolveLocationLabel())
        // Fees above zero get two decimals, e.g. 39.5 becomes "¥39.50"; zero or a negative fee
        // shows "免费".
        ActivityDetailInfoLine("费用", if (activity.fee > 0) "¥%.2f".format(activity.fee) else "免费")
        // participant_count is preferred, and current_participants is used when it is null.
        val count = activity.participant_count ?: activity.current_participants
        // With a cap of 20 and 5 registered it reads "5/20人"; a cap of 0 shows "5人已报名" with no
        // limit.
        ActivityDetailInfoLine("人数", if (activity.max_participants > 0) "$count/${activity.max_participants}人" else "${count}人已报名")
        if (activity.registration_deadline.isNotBlank()) ActivityDetailInfoLine("截止", activity.registration_deadline)
    }
}

@Composable
internal fun ActivityDetailInfoLine(label: String, value: String) {
    Row {
        // The fixed 48dp label column keeps all values aligned.
        Text(text = label, fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.width(48.dp))
        Text(text = value, fontSize = 14.sp, color = Color(0xFF333333))
    }
}

/** 发起人操作入口：群聊、报名名单、验票、相册、管理。 */
@Composable
internal fun ActivityDetailActionButtons(
    activity: ActivityItem,
    onGroupChat: () -> Unit,
    onRegister: () -> Unit,
    onScanTicket: () -> Unit,
    onAlbum: () -> Unit,
    onManageClick: () -> Unit,
) {
    // Passes the callbacks through in the same order under the section's parameter names.
    ActivityDetailManagementSection(activity, onGroupChat, onRegister, onScanTicket, onAlbum, onManageClick)
}

@Composable
internal fun ActivityDetailManagementSection(
    activity: ActivityItem,
    openGroupChat: () -> Unit,
    openRegistrationList: () -> Unit,
    openScanTicket: () -> Unit,
    openManageAlbum: () -> Unit,
    onManage: () -> Unit,
) {
    // Same participant-count fallback as the overview section; the five entries are spread evenly
    // across the row.
    val count = activity.participant_count ?: activity.current_participants
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(Color(0xFFFFF6EE), RoundedCornerShape(12.dp)).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        ActivityDetailActionEntry("活动群聊", openGroupChat)
        ActivityDetailActionEntry("报名名单($count)", openRegistrationList)
        ActivityDetailActionEntry("扫码验票", openScanTicket)
        ActivityDetailActionEntry("活动相册", openManageAlbum)
        ActivityDetailActionEntry("管理", onManage)
    }
}

@Composable
private fun ActivityDetailActionEntry(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        fontSize = 13.sp,
        color = Color(0xFF333333),
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 6.dp),
    )
}

/** 活动介绍 + 活动流程。 */
@Composable
internal fun ActivityDetailContentCard(activity: ActivityItem) {
    Column {
        ActivityDetailIntroSection(activity)
        ActivityDetailFlowSection(activity)
    }
}

@Composable
internal fun ActivityDetailIntroSection(activity: ActivityItem) {
    if (activity.description.isBlank() && activity.images.isNullOrEmpty()) return
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ActivityDetailCardTitle("活动介绍")
        if (activity.description.isNotBlank()) {
            Text(text = activity.description, fontSize = 15.sp, color = Color(0xFF333333), lineHeight = 22.sp)
        }
        activity.images.orEmpty().filter { it.isNotBlank() }.forEach { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)),
            )
        }
    }
}

/** 活动流程：process_description 每行一步，如 "10:00 签到"。 */
@Composable
internal fun ActivityDetailFlowSection(activity: ActivityItem) {
    // Remembered per process_description. The text is split into lines, each line is trimmed and
    // empty ones are dropped: "10:00 签到\n\n 14:00 出发 " gives two steps, numbered 1 and 2.
    val steps = remember(activity.process_description) {
        activity.process_description.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
    }
    // A null or whitespace-only description yields no steps, and the whole section is omitted.
    if (steps.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ActivityDetailCardTitle("活动流程")
        steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(20.dp).background(Color(0xFFFD6D03), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "${index + 1}", fontSize = 11.sp, color = Color.White)
                }
                Spacer(modifier = Modifier.width(10.dp))
                Text(text = step, fontSize = 14.sp, color = Color(0xFF333333))
            }
        }
    }
}

@Composable
internal fun ActivityDetailOrganizerCard(activity: ActivityItem, onClick: () -> Unit, clickable: Boolean) {
    // The click modifier is added only when clickable is true, so a non-clickable card gets no
    // ripple and no tap handling.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (clickable) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = activity.organizer_avatar,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFF0F0F0)),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The display name uses organizer_name, then organizer_nickname, then the literal
            // "发起人".
            Text(
                text = activity.organizer_name ?: activity.organizer_nickname ?: "发起人",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF1A1A1A),
            )
            // Only positive numbers and non-blank city values are kept. For age 25, a blank city
            // and 3 activities, the result is "25岁 · 发起过3场活动"; if nothing is kept, the line is
            // omitted.
            val sub = listOfNotNull(
                activity.organizer_age?.takeIf { it > 0 }?.let { "${it}岁" },
                activity.organizer_city?.takeIf { it.isNotBlank() },
                activity.organizer_activity_count?.takeIf { it > 0 }?.let { "发起过${it}场活动" },
            ).joinToString(" · ")
            if (sub.isNotEmpty()) Text(text = sub, fontSize = 12.sp, color = Color(0xFF999999))
        }
        Text(text = "发起人", fontSize = 12.sp, color = Color(0xFFFD6D03))
    }
}

@Composable
internal fun ActivityDetailRegistrationSection(
    activity: ActivityItem,
    openRegistrationList: () -> Unit,
    openUserProfile: (String) -> Unit,
) {
    // A null registered_users list counts as empty. The header count comes from the participant
    // fields, not from this list, so the two can differ.
    val users = activity.registered_users.orEmpty()
    val count = activity.participant_count ?: activity.current_participants
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ActivityDetailCardTitle("已报名（$count）")
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "查看全部",
                fontSize = 13.sp,
                color = Color(0xFF999999),
                modifier = Modifier.clickable(onClick = openRegistrationList),
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        if (users.isEmpty()) {
            Text(text = "还没有人报名，快来第一个报名吧", fontSize = 13.sp, color = Color(0xFF999999))
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // At most six avatars are shown; tapping one whose user_id is null does nothing.
                users.take(6).forEach { user ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.width(48.dp).clickable { user.user_id?.let(openUserProfile) },
                    ) {
                        AsyncImage(
                            model = user.avatar,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFF0F0F0)),
                        )
                        Text(text = user.nickname.orEmpty(), fontSize = 11.sp, color = Color(0xFF666666), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/** 评论预览：最近三条，点击打开评论面板。 */
@Composable
internal fun ActivityDetailCommentSection(
    viewModel: ActivityDetailViewModel,
    showCommentSheet: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
) {
    // Reads the same comment list that the comment sheet shows, so a refetch after posting updates
    // both.
    val comments = viewModel.chatComments
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        HorizontalDivider(color = Color(0xFFF0F0F0))
        Spacer(modifier = Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title uses comment_count when the activity is loaded, and falls back to the size
            // of the loaded list.
            ActivityDetailCardTitle("评论（${viewModel.activity?.comment_count ?: comments.size}）")
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "写评论",
                fontSize = 13.sp,
                color = Color(0xFFFD6D03),
                modifier = Modifier.clickable { showCommentSheet.value = true },
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        if (comments.isEmpty()) {
            Text(text = "暂无评论", fontSize = 13.sp, color = Color(0xFF999999))
        } else {
            // Takes the first three entries in the order the view model holds them. Any row, like
            // "写评论", opens the full sheet.
            comments.take(3).forEach { c ->
                Row(modifier = Modifier.fillMaxWidth().clickable { showCommentSheet.value = true }.padding(vertical = 6.dp)) {
                    Text(text = (c.nickname ?: "用户") + "：", fontSize = 14.sp, color = Color(0xFF666666))
                    Text(text = c.content.orEmpty(), fontSize = 14.sp, color = Color(0xFF333333), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * 底部栏的文字与状态：待审核、已结束、已截止/满员、已报名、可报名；发起人一侧显示活动阶段。
 */
internal fun resolveActivityDetailBottomBarState(activity: ActivityItem, isRegistered: Boolean): ActivityDetailBottomBarState {
    // Ended is checked before not-started, so an activity matching neither counts as started.
    val phase = when {
        activity.isActivityEnded() -> ActivityDetailBottomPhase.ENDED
        activity.isActivityBeforeStart() -> ActivityDetailBottomPhase.NOT_STARTED
        else -> ActivityDetailBottomPhase.STARTED
    }
    // Pending audit outranks the phase on the owner side: an activity that is pending and ended
    // shows "审核中".
    val (ownerLabel, ownerColor) = when {
        activity.isPendingAudit() -> "审核中" to Color(0xFFFF9B42)
        phase == ActivityDetailBottomPhase.ENDED -> "活动已结束" to Color(0xFF999999)
        phase == ActivityDetailBottomPhase.STARTED -> "活动进行中" to Color(0xFFFD6D03)
        else -> "报名中" to Color(0xFFFD6D03)
    }
    // The checks run in order. Ended beats everything, including registration. A registered user
    // keeps an enabled "已报名" button even while pending or past the deadline. can_enroll blocks
    // only when it is exactly false, not when it is null. For an open activity with fee 20 the
    // label is "立即报名 ¥20.00".
    val (label, color, enabled) = when {
        phase == ActivityDetailBottomPhase.ENDED -> Triple("活动已结束", Color(0xFFCCCCCC), false)
        isRegistered -> Triple("已报名", Color(0xFFFF9B42), true)
        activity.isPendingAudit() -> Triple("审核中", Color(0xFFCCCCCC), false)
        activity.is_registration_ended || activity.can_enroll == false -> Triple("报名已截止", Color(0xFFCCCCCC), false)
        else -> Triple(if (activity.fee > 0) "立即报名 ¥%.2f".format(activity.fee) else "立即报名", Color(0xFFFD6D03), true)
    }
    // Owner and participant fields are returned together; each bottom bar reads only its own pair.
    return ActivityDetailBottomBarState(ownerLabel, ownerColor, label, color, enabled)
}

/** 进入群聊前的拦截提示；null 表示可以进入。只有发起人和已报名的人能进群。 */
internal fun resolveActivityGroupChatBlockedMessage(activity: ActivityItem, isRegistered: Boolean, participantLabel: String): String? = when {
    // Organizers, registered users and activities with show_group_button == true get null, meaning
    // entry is allowed. A null flag does not grant entry. After the activity ends, the caller's
    // participantLabel becomes the message.
    activity.isCurrentUserOrganizer() || isRegistered || activity.show_group_button == true -> null
    activity.isActivityEnded() -> participantLabel
    else -> "报名后即可进入活动群聊"
}

@Composable
internal fun ActivityDetailOwnerBottomBar(
    state: ActivityDetailBottomBarState,
    onPoster: () -> Unit,
    onShare: () -> Unit,
    onManage: () -> Unit,
) {
    // The status label takes the remaining width through weight(1f), pushing the three buttons to
    // the end.
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(text = state.ownerStatusLabel, color = state.ownerStatusColor, fontSize = 14.sp, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = onPoster) { Text(text = "海报", color = Color(0xFF333333)) }
        OutlinedButton(onClick = onShare) { Text(text = "分享", color = Color(0xFF333333)) }
        Button(onClick = onManage, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFD6D03))) { Text(text = "管理") }
    }
}

@Composable
internal fun ActivityDetailParticipantBottomBar(
    state: ActivityDetailBottomBarState,
    isCollected: Boolean,
    onGroupChat: () -> Unit,
    onShare: () -> Unit,
    onCollect: () -> Unit,
    onRegister: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The group chat, share and favorite entries are plain clickable texts; any gating happens
        // in the callbacks.
        Text(text = "群聊", fontSize = 13.sp, color = Color(0xFF333333), modifier = Modifier.clickable(onClick = onGroupChat))
        Text(text = "分享", fontSize = 13.sp, color = Color(0xFF333333), modifier = Modifier.clickable(onClick = onShare))
        Text(
            text = if (isCollected) "已收藏" else "收藏",
            fontSize = 13.sp,
            color = if (isCollected) Color(0xFFFD6D03) else Color(0xFF333333),
            modifier = Modifier.clickable(onClick = onCollect),
        )
        // disabledContainerColor is set to the state color so a disabled button keeps the gray
        // chosen in resolveActivityDetailBottomBarState rather than the default disabled tint.
        Button(
            onClick = onRegister,
            enabled = state.participantEnabled,
            colors = ButtonDefaults.buttonColors(containerColor = state.participantColor, disabledContainerColor = state.participantColor),
            modifier = Modifier.weight(1f),
        ) {
            Text(text = state.participantLabel, color = Color.White)
        }
    }
}
