/*
 * Supplies the content of the home destination. It obtains HomeViewModel and ChannelViewModel
 * scoped to the destination's back stack entry. It then passes them to ActivityScreen, together
 * with a remembered navigate callback and the publish-dialog callback given to the constructor.
 */
package com.fenvovel.mryq.ui.navigation.graph

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvovel.mryq.ui.feature.activity.ActivityScreen
import com.fenvovel.mryq.ui.feature.activity.ChannelViewModel
import com.fenvovel.mryq.ui.feature.home.HomeViewModel

/**
 * 首页内容提供者类
 */
internal class HomeNavGraphContent(
    private val navController: NavHostController,
    private val onShowPublishDialog: () -> Unit
) {
    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // 使用 backStackEntry 作为 ViewModel 的存储范围
        val homeViewModel: HomeViewModel = viewModel(viewModelStoreOwner = backStackEntry)
        
        // ChannelViewModel 同样以 backStackEntry 为存储范围
        val channelViewModel: ChannelViewModel = viewModel(viewModelStoreOwner = backStackEntry)
        
        // 记住导航回调
        val stableOnNavigate: (String) -> Unit = remember(navController) {
            { route -> navController.navigate(route) }
        }
        
        ActivityScreen(
            onNavigate = stableOnNavigate,
            onShowPublishDialog = onShowPublishDialog,
            homeViewModel = homeViewModel,
            channelViewModel = channelViewModel
        )
    }
}
