package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.api.club.ClubItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.LoadingScreen
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.feature.profile.model.MyFunClubViewModel
import com.fenvovel.mryq.ui.navigation.Routes

/**
 * 我的俱乐部：只展示我创建的俱乐部（ViewModel 最多给一个）及其第一条公告，
 * 可编辑、管理成员、更新公告。onBack 为 null 时（嵌在俱乐部页的标签里）不显示标题栏。
 */
@Composable
fun MyFunClubScreen(
    onBack: (() -> Unit)? = null,
    onNavigate: (String) -> Unit = {}
) {
    val viewModel: MyFunClubViewModel = viewModel()
    val clubs by viewModel.clubs.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.errorMessage.collectAsState()

    Scaffold(
        topBar = { if (onBack != null) CommonNavBar("我的俱乐部", onBack) },
        containerColor = Color(0xFFF6F6F6)
    ) { paddingValues ->
        val modifier = Modifier.fillMaxSize().padding(paddingValues)
        when {
            isLoading && clubs.isEmpty() -> LoadingScreen(modifier)
            clubs.isEmpty() && isTimeoutError(error) -> Box(modifier, contentAlignment = Alignment.Center) {
                NetworkErrorState(onRetry = { viewModel.loadMyClubs() })
            }
            clubs.isEmpty() -> EmptyState(modifier = modifier, message = error ?: "暂无俱乐部")
            else -> LazyColumn(
                modifier = modifier,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(clubs) { club ->
                    MyFunClubCard(club = club, onNavigate = onNavigate)
                }
            }
        }
    }
}

@Composable
private fun MyFunClubCard(club: ClubItem, onNavigate: (String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = club.cover_image,
                    contentDescription = club.name,
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEDEDED)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(club.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                    Spacer(Modifier.height(4.dp))
                    Text(club.description, fontSize = 13.sp, color = Color(0xFF444444), maxLines = 2)
                    Spacer(Modifier.height(4.dp))
                    Text("成员: ${club.member_count}人", fontSize = 12.sp, color = Color(0xFF666666))
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("公告", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
            Text(
                club.announcement?.let { "${it.title}：${it.content}" } ?: "暂无公告",
                fontSize = 13.sp,
                color = Color(0xFF666666)
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MyFunClubAction("编辑") { onNavigate("${Routes.EDIT_FUN_CLUB}/${club.id}") }
                MyFunClubAction("成员管理") { onNavigate(Routes.memberManagement(club.id)) }
                MyFunClubAction("更新公告") { onNavigate(Routes.updateAnnouncement(club.id)) }
            }
        }
    }
}

@Composable
private fun MyFunClubAction(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFFFF3EB))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(text, fontSize = 13.sp, color = Color(0xFFFD6D03))
    }
}
