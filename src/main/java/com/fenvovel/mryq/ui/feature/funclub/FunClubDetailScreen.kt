/*
 * Opens a club detail page from a club name. The effect asks ClubDetailViewModel.loadByName to
 * resolve the name, then ClubDetailBody renders whatever that view model holds, exactly as on the
 * id-based screen.
 */
package com.fenvovel.mryq.ui.feature.funclub

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.feature.club.ClubDetailBody
import com.fenvovel.mryq.ui.feature.club.ClubDetailViewModel

/**
 * 趣味社团详情（fun_club_detail/{title}）：路由只带名称，按名称找到俱乐部后显示同一详情。
 */
@Composable
fun FunClubDetailScreen(
    clubTitle: String,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    val viewModel: ClubDetailViewModel = viewModel()
    LaunchedEffect(clubTitle) {
        if (clubTitle.isNotBlank()) viewModel.loadByName(clubTitle)
    }
    // The title stays the route's name rather than the loaded club name. clubId stays empty until
    // a club is loaded, so the body falls back to club.id for actions.
    Scaffold(
        topBar = { CommonNavBar(clubTitle, onBack) },
        containerColor = Color(0xFFF6F6F6)
    ) { paddingValues ->
        ClubDetailBody(
            viewModel = viewModel,
            clubId = viewModel.club?.id.orEmpty(),
            onNavigate = onNavigate,
            modifier = Modifier.padding(paddingValues)
        )
    }
}
