package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.club.ClubMemberItem
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.feature.club.isClubMemberOwner
import com.fenvovel.mryq.ui.feature.profile.model.MemberManagementViewModel
import com.fenvovel.mryq.ui.theme.SilverHairTheme

/**
 * 成员管理页面
 */
@Composable
fun MemberManagementScreen(
    onBack: () -> Unit = {},
    clubId: String = "",
    showBack: Boolean = true
) {
    // The view model is scoped to the current owner, so its lists and paging state survive
    // recomposition.
    val viewModel: MemberManagementViewModel = viewModel()
    val members by viewModel.members.collectAsState()
    val clubOwnerId by viewModel.clubOwnerId.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val context = LocalContext.current
    // Read once and remembered, so a login change while this screen is shown is not picked up
    // until it leaves composition.
    val currentUserId = remember { AuthStorage.getUserId().orEmpty() }

    // Keyed on clubId, so members reload whenever the club changes; an empty clubId starts no
    // load.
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
            // Branch order matters: loading wins over a stale error, and an error wins over an
            // empty list, so an empty result is shown as "no members" only after a load that set
            // no error.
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
                    // Timeout errors get the shared network error view; any other error shows its
                    // own message with a local retry button.
                    if (isTimeoutError(error)) {
                        NetworkErrorState(onRetry = {
                            if (clubId.isNotEmpty()) viewModel.loadMembers(clubId)
                        })
                    } else {
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = error ?: "加载失败",
                                color = Color(0xFF444444),
                                fontSize = 16.sp
                            )
                            androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
                            Surface(
                                modifier = Modifier
                                    .size(120.dp, 40.dp)
                                    .clickable {
                                        // Retry does nothing without a clubId, matching the
                                        // initial load rule.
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
                    // Keys must be unique, so two members with the same user_id would make
                    // LazyColumn throw; the key also keeps row state attached to the member when
                    // the list is reordered or grows.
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
                            loadMoreFooter(viewModel)
                        }
                    } else if (members.isNotEmpty()) {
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
    val isMemberCreator = isClubMemberOwner(
        userId = member.user_id,
        role = member.role,
        clubOwnerId = clubOwnerId
    )
    // The blank check stops a missing user id, read as "" in the screen, from matching a member
    // whose user_id is also empty.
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
    return BorderStroke(width, color)
}

@Preview(showBackground = true)
@Composable
fun MemberManagementScreenPreview() {
    SilverHairTheme { memberManagementScreenPreviewContent() }
}
