/*
 * Shows one club's detail page. ClubDetailScreen gets a ClubDetailViewModel, starts loading by id,
 * and wraps ClubDetailBody in a scaffold whose title follows the loaded club name. ClubDetailBody
 * only reads the view model's state (club, announcements, isJoined, isLoading, errorMessage) and
 * sends the join or leave action back to it. Any screen that fills the same view model another way
 * can therefore reuse the body. Results of the action come back through a callback and are shown
 * as toasts.
 */
package com.fenvovel.mryq.ui.feature.club

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.LoadingScreen
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.utils.CustomToast

/**
 * 俱乐部详情：封面、简介、成员数、公告，非创建者可加入或退出；创建者进入成员管理。
 */
@Composable
fun ClubDetailScreen(
    clubId: String,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the loaded
    // state outlives recomposition.
    val viewModel: ClubDetailViewModel = viewModel()
    // The effect is keyed on clubId, so a new id reloads; a blank id skips loading, and the body
    // falls through to the not-found state.
    LaunchedEffect(clubId) {
        if (clubId.isNotBlank()) viewModel.load(clubId)
    }
    Scaffold(
        topBar = { CommonNavBar(viewModel.club?.name ?: "俱乐部详情", onBack) },
        containerColor = Color(0xFFF6F6F6)
    ) { paddingValues ->
        ClubDetailBody(
            viewModel = viewModel,
            clubId = clubId,
            onNavigate = onNavigate,
            modifier = Modifier.padding(paddingValues)
        )
    }
}

/**
 * Picks one of three states. The spinner shows only while a load runs with no club yet. An empty
 * state shows the view model's error, or a default message, when no club is held. Otherwise the
 * scrolling page is drawn, and a reload with a club already present keeps the old content on
 * screen. clubId may be blank when the caller only learns the club by loading it, so the action
 * falls back to club.id.
 */
@Composable
internal fun ClubDetailBody(
    viewModel: ClubDetailViewModel,
    clubId: String,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val club = viewModel.club
    when {
        viewModel.isLoading && club == null -> LoadingScreen(modifier)
        club == null -> EmptyState(modifier = modifier, message = viewModel.errorMessage ?: "俱乐部不存在")
        else -> {
            // Ownership is decided from club.owner_id and controls both the button label and what
            // a tap does.
            val isOwner = isCurrentUserClubOwner(club.owner_id)
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    // The grey background fills the 180dp slot whenever no image is drawn over it,
                    // such as while loading or when cover_image is absent.
                    AsyncImage(
                        model = club.cover_image,
                        contentDescription = club.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .background(Color(0xFFEDEDED)),
                        contentScale = ContentScale.Crop
                    )
                }
                item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        Text(club.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                        Spacer(Modifier.height(6.dp))
                        Text("成员: ${club.member_count}人", fontSize = 13.sp, color = Color(0xFF666666))
                        Spacer(Modifier.height(8.dp))
                        // A null description renders as an empty line rather than hiding the
                        // block.
                        Text(club.description.orEmpty(), fontSize = 15.sp, color = Color(0xFF444444), lineHeight = 22.sp)
                    }
                }
                item {
                    Text(
                        "俱乐部公告",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333),
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                // The placeholder is its own item, and items() below adds nothing for an empty
                // list, so exactly one of the two shows.
                if (viewModel.announcements.isEmpty()) {
                    item {
                        Text("暂无公告", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(horizontal = 16.dp))
                    }
                }
                // Announcements are given no key, so rows are identified by position.
                items(viewModel.announcements) { announcement ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(announcement.title, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
                            Spacer(Modifier.height(4.dp))
                            Text(announcement.content, fontSize = 14.sp, color = Color(0xFF444444))
                            Spacer(Modifier.height(4.dp))
                            Text(announcement.created_at, fontSize = 12.sp, color = Color(0xFF999999))
                        }
                    }
                }
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        // 创建者不申请加入，只管理成员
                        Button(
                            onClick = {
                                if (isOwner) {
                                    onNavigate(Routes.memberManagement(club.id))
                                } else {
                                    // clubId.ifBlank { club.id } covers callers that pass an empty
                                    // id, such as the fun club screen before its lookup finishes.
                                    // The toast text comes from the view model, with 操作失败 when an
                                    // error carries no message.
                                    viewModel.joinOrLeave(clubId.ifBlank { club.id }) { ok, msg ->
                                        if (ok) CustomToast.success(context, msg)
                                        else CustomToast.failure(context, msg ?: "操作失败")
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp)),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (viewModel.isJoined && !isOwner) Color(0xFFBBBBBB) else Color(0xFFFD6D03)
                            )
                        ) {
                            // The label and the colour follow the same rule: owners see 成员管理 on
                            // orange, joined members see 退出俱乐部 on grey, and others see 加入俱乐部 on
                            // orange.
                            Text(
                                when {
                                    isOwner -> "成员管理"
                                    viewModel.isJoined -> "退出俱乐部"
                                    else -> "加入俱乐部"
                                },
                                fontSize = 16.sp,
                                color = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}
