/*
 * Shows the app's navigation graph inside the caller's layout area, beginning at startRoute, and
 * hands the home page action to a caller callback.
 */
package com.fenvovel.mryq

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.fenvovel.mryq.ui.navigation.AppNavGraph

/**
 * 主壳导航图：在 [modifier] 区域内显示 [AppNavGraph]，首页的发布入口交给 [onOpenPublishActivity]。
 * 首页抽屉与底栏隐藏的回调目前没有页面上报，保留给调用方。
 */
@Composable
internal fun NavGraph(
    navController: NavHostController,
    startRoute: String,
    modifier: Modifier = Modifier,
    onOpenPublishActivity: () -> Unit = {},
    onHomeDrawerAction: (String) -> Unit = {},
    onHomeDrawerOpenChange: (Boolean) -> Unit = {},
    onBottomNavHiddenChange: (Boolean) -> Unit = {}
) {
    // The modifier goes on this wrapping Box rather than on AppNavGraph.
    Box(modifier) {
        // startRoute becomes the graph's start destination.
        AppNavGraph(
            navController = navController,
            startDestination = startRoute,
            onHomeAction = onOpenPublishActivity
        )
    }
}
