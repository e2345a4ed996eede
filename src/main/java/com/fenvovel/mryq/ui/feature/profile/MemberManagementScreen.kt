/*
 * Shows one club's member list as a Compose screen backed by MemberManagementViewModel, whose
 * flows hold all shared state: members, owner id, loading flags, paging and error. When it gets a
 * non-empty clubId, the screen asks the view model to load members. It then shows the first state
 * that applies: a spinner, an error view with retry, an empty placeholder, or a lazy list of
 * member cards with a paging footer. Each card shows a remove button except for the owner and the
 * signed-in user. Tapping it opens a confirm dialog whose confirm calls removeMember and shows the
 * result as a toast. Paging is driven by a footer item that calls loadMore whenever it enters
 * composition.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.club.ClubMemberItem
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkAvatarImage
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.feature.club.isClubMemberOwner
import com.fenvovel.mryq.ui.feature.profile.model.MemberManagementViewModel
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.CustomToast

/**
 * 成员管理页面
 */
@Composable
fun MemberManagementScreen(
    onBack: () -> Unit = {},
    clubId: String = "",
    showBack: Boolean = true
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so state survives
    // recomposition. Each flow below is collected as Compose state, so every emission recomposes
    // the screen.
    val viewModel: MemberManagementViewModel = viewModel()
    val members by viewModel.members.collectAsState()
    val clubOwnerId by viewModel.clubOwnerId.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val context = LocalContext.current
    // Read once and kept by remember, so a login change while this screen is shown is not picked
    // up. A null id becomes empty, which MemberCard treats as no current user.
    val currentUserId = remember { AuthStorage.getUserId().orEmpty() }

    // Keyed on clubId, so a new id cancels and restarts the effect and reloads. The default empty
    // id skips loading and leaves the view model's initial flow values on screen.
    LaunchedEffect(clubId) {
        if (clubId.isNotEmpty()) {
            viewModel.loadMembers(clubId)
        }
    }

    Scaffold(
        topBar = {
            memberManagementTopBar(
                showBack = showBack,
                onBack = onBack,
            )
        },
        containerColor = Color(0xFFF9F9F9)
    ) { innerPadding ->
        when {
            // Branch order matters: loading wins over error, and a non-null error hides the list
            // even when members already holds entries from an earlier page.
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = Color(0xFF4A72F6))
                }
            }
            error != null -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center
                ) {
                    // A timeout gets the shared network-error view, and any other error gets its
                    // text plus a retry button. Both retries restart from loadMembers and do
                    // nothing while clubId is empty.
                    if (isTimeoutError(error)) {
                        NetworkErrorState(onRetry = {
                            if (clubId.isNotEmpty()) viewModel.loadMembers(clubId)
                        })
                    } else {
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The elvis fallback is there because a delegated local like error
                            // cannot be smart-cast, even inside the error != null branch.
                            Text(
                                text = error ?: "加载失败",
                                color = Color(0xFF444444),
                                fontSize = 16.sp
                            )
                            androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
                            // A fixed 120x40 dp surface acts as the retry button; the whole
                            // surface is the click target.
                            Surface(
                                modifier = Modifier
                                    .size(120.dp, 40.dp)
                                    .clickable {
                                        if (clubId.isNotEmpty()) viewModel.loadMembers(clubId)
                                    },
                                shape = RoundedCornerShape(16.dp),
                                color = Color(0xFF4A72F6)
                            ) {
                                retryButtonText()
                            }
                        }
                    }
                }
            }
            members.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center
                ) {
                    EmptyState(
                        modifier = Modifier.height(300.dp),
                        message = "暂无成员"
                    )
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Lazy list keys must be unique, so two entries with the same user_id are not
                    // allowed. The key keeps each item's remembered state, such as its open
                    // dialog, with the same member across list changes. indexOf finds the first
                    // equal entry, and memberListItem reads that entry back.
                    items(
                        items = members,
                        key = { it.user_id }
                    ) { member ->
                        memberListItem(
                            members = members,
                            index = members.indexOf(member),
                            currentUserId = currentUserId,
                            clubOwnerId = clubOwnerId,
                            viewModel = viewModel,
                            clubId = clubId,
                            context = context,
                        )
                    }
                    // 加载更多指示器
                    if (isLoadingMore) {
                        item {
                            memberLoadingMoreFooter()
                        }
                    } else if (hasMore) {
                        // 底部加载触发点
                        item {
                            // This footer calls loadMore every time it enters composition. For
                            // example, page 1 ends and the footer is laid out, which requests page
                            // 2. While it loads, isLoadingMore swaps in the spinner. When page 2
                            // arrives with hasMore still true, the footer returns, and if it is
                            // still in view it immediately requests page 3.
                            loadMoreFooter(viewModel)
                        }
                    } else if (members.isNotEmpty()) {
                        // Reached once no page is loading and hasMore is false, marking the last
                        // page as shown.
                        item {
                            memberNoMoreFooter()
                        }
                    }
                }
            }
        }
    }
}

/**
 * MemberCard 组件：白色背景 + 阴影
 */
@Composable
fun MemberCard(
    member: ClubMemberItem,
    currentUserId: String = "",
    clubOwnerId: String = "",
    onClick: () -> Unit = {}
) {
    // The owner decision is left to isClubMemberOwner, using the member's id and role plus the
    // club owner id from the view model. It drives both the badge and hiding the remove button.
    val isMemberCreator = isClubMemberOwner(
        memberUserId = member.user_id,
        memberRole = member.role,
        clubOwnerId = clubOwnerId
    )
    // The isNotBlank guard means a blank currentUserId never matches. For example, currentUserId
    // "" against a member whose user_id is "" gives false, so that member still gets a remove
    // button.
    val isCurrentUser = currentUserId.isNotBlank() && member.user_id == currentUserId
    // 除创建者和当前用户自身外均显示退出按钮
    val showExitButton = !isMemberCreator && !isCurrentUser

    // 白色卡片 + 圆角 16dp + 阴影 2dp
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        memberCardContent(
            showExitButton = showExitButton,
            onClick = onClick,
            member = member,
            isMemberCreator = isMemberCreator,
        )
    }
}

/**
 * 帮助函数：创建边框 Stroke
 */
@Composable
private fun borderStroke(width: Dp, color: Color): BorderStroke {
    // A plain constructor call, used for the red outline of the remove button.
    return BorderStroke(width, color)
}

@Preview(showBackground = true)
@Composable
fun MemberManagementScreenPreview() {
    // Renders only sample cards, not MemberManagementScreen, so no view model or network call is
    // involved.
    SilverHairTheme { memberManagementScreenPreviewContent() }
}

/**
 * 顶部栏：有返回时用通用导航栏，嵌在俱乐部页签里时只显示标题。
 */
@Composable
private fun memberManagementTopBar(
    showBack: Boolean,
    onBack: () -> Unit,
) {
    // With showBack the shared nav bar shows the title and calls onBack. Without it, only a
    // centered title of the same text is drawn in a 48 dp box, and onBack goes unused.
    if (showBack) {
        CommonNavBar("成员管理", onBack)
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "成员管理", color = Color(0xFF222222), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * 列表中的一个成员：点击移除按钮先确认，确认后交给 ViewModel 移除并提示结果。
 */
@Composable
private fun memberListItem(
    members: List<ClubMemberItem>,
    index: Int,
    currentUserId: String,
    clubOwnerId: String,
    viewModel: MemberManagementViewModel,
    clubId: String,
    context: Context,
) {
    // The caller passes the index from indexOf, so this reads back the same entry the item was
    // built for.
    val member = members[index]
    // Keyed on user_id, so the dialog flag starts false again if this composable is reused for a
    // different member.
    var showConfirm by remember(member.user_id) { mutableStateOf(false) }
    MemberCard(
        member = member,
        currentUserId = currentUserId,
        clubOwnerId = clubOwnerId,
        onClick = { showConfirm = true }
    )
    if (showConfirm) {
        // A blank nickname falls back to "该成员" in the message. Confirm closes the dialog before
        // calling removeMember with the club id, the target's user_id and the current user id. The
        // callback's ok flag chooses between a success and a failure toast, and msg comes from the
        // view model.
        ConfirmDialog(
            title = "移除成员",
            message = "确定将${member.nickname.ifBlank { "该成员" }}移出俱乐部吗？",
            onDismiss = { showConfirm = false },
            onConfirm = {
                showConfirm = false
                viewModel.removeMember(clubId, member.user_id, currentUserId) { ok, msg ->
                    if (ok) CustomToast.success(context, msg) else CustomToast.failure(context, msg)
                }
            },
            isDanger = true
        )
    }
}

/**
 * 卡片内容：头像、昵称（群主带标签）、简介，以及可选的移除按钮。
 */
@Composable
private fun memberCardContent(
    showExitButton: Boolean,
    onClick: () -> Unit,
    member: ClubMemberItem,
    isMemberCreator: Boolean,
) {
    // The text column takes the remaining width through weight(1f). This keeps the remove button
    // at the right edge and lets long names and bios ellipsize at one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 48 dp avatar, clipped to a circle, loaded from member.avatar.
        NetworkAvatarImage(
            avatarUrl = member.avatar,
            contentDescription = "头像",
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = member.nickname.ifBlank { "用户" },
                    color = Color(0xFF222222),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The owner badge sits beside the name, after a 6 dp gap, only for the member
                // judged the creator.
                if (isMemberCreator) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "群主",
                        color = Color.White,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .background(Color(0xFFFD6D03), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    )
                }
            }
            // The spacer and bio are added together, so a blank bio leaves no empty gap under the
            // name.
            if (member.bio.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = member.bio,
                    color = Color(0xFF999999),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Only the remove button is clickable and calls onClick, which opens the confirm dialog;
        // the rest of the card does not react to taps.
        if (showExitButton) {
            Surface(
                modifier = Modifier.clickable(onClick = onClick),
                shape = RoundedCornerShape(14.dp),
                color = Color.White,
                border = borderStroke(1.dp, Color(0xFFFF4D4F))
            ) {
                Text(
                    text = "移除",
                    color = Color(0xFFFF4D4F),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)
                )
            }
        }
    }
}

/**
 * A small 20 dp spinner shown as the last list item while the next page loads.
 */
@Composable
private fun memberLoadingMoreFooter() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color(0xFF4A72F6))
    }
}

/**
 * 滚到列表底部、该项出现时加载下一页。
 */
@Composable
private fun loadMoreFooter(viewModel: MemberManagementViewModel) {
    // LaunchedEffect(Unit) runs once each time this item enters composition, not on every
    // recomposition. Scrolling it out and back, or losing it to the loading spinner, triggers
    // another loadMore.
    LaunchedEffect(Unit) {
        viewModel.loadMore()
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "加载更多", color = Color(0xFF999999), fontSize = 13.sp)
    }
}

/**
 * The end marker, shown once hasMore is false.
 */
@Composable
private fun memberNoMoreFooter() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "没有更多了", color = Color(0xFFBBBBBB), fontSize = 13.sp)
    }
}

/**
 * The label inside the retry surface, centered in its 120x40 dp box.
 */
@Composable
private fun retryButtonText() {
    Box(contentAlignment = Alignment.Center) {
        Text(text = "重试", color = Color.White, fontSize = 16.sp)
    }
}

@Composable
private fun memberManagementScreenPreviewContent() {
    // ClubMemberItem is built with positional arguments, so each value's meaning follows that
    // class's field order.
    val sample = listOf(
        ClubMemberItem("", "热爱太极", "1", "m1", "", "王阿姨", "owner", "active", "u1"),
        ClubMemberItem("", "", "1", "m2", "", "李叔叔", "member", "active", "u2"),
    )
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Passes u1 as both the current user and the owner id. A sample whose user_id is u1
        // therefore gets no remove button, and any other sample that isn't judged the owner gets
        // one.
        sample.forEach { MemberCard(member = it, currentUserId = "u1", clubOwnerId = "u1") }
    }
}
