package com.fenvovel.mryq.ui.navigation.graph

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.fenvovel.mryq.ui.feature.activity.ActivityScreen
import com.fenvovel.mryq.ui.feature.activity.ChannelViewModel
import com.fenvovel.mryq.ui.feature.home.HomeViewModel
import com.fenvovel.mryq.ui.navigation.safeNavigate

/**
 * 新首页的兴趣tab（"new_home"）：频道 + 活动列表。
 * 两个 ViewModel 都属于当前的 back stack entry，返回到这里时保留列表和所选频道。
 */
@Composable
fun NewHomeRoute(navController: NavHostController, onShowPublishDialog: () -> Unit = {}) {
    val context = LocalContext.current
    val homeViewModel: HomeViewModel = viewModel()
    val channelViewModel: ChannelViewModel = viewModel()
    val onNavigate: (String) -> Unit = remember(navController, context) {
        { route -> navController.safeNavigate(route, context) }
    }
    ActivityScreen(
        onNavigate = onNavigate,
        onShowPublishDialog = onShowPublishDialog,
        homeViewModel = homeViewModel,
        channelViewModel = channelViewModel,
    )
}
