/*
 * Turns bottom-bar tab taps into the root route of the tapped tab.
 */
package com.fenvovel.mryq

import androidx.compose.runtime.Composable
import com.fenvovel.mryq.ui.components.BottomNavBar
import com.fenvovel.mryq.ui.navigation.routes.HomeRoutes
import com.fenvovel.mryq.ui.navigation.routes.TabRoutes

/** 底部 Tab 下标对应的根路由：首页、兴趣圈、趣友圈、我的 */
private val mainTabRoutes = listOf(HomeRoutes.HOME, TabRoutes.INTEREST, TabRoutes.SOCIAL, "profile")

/**
 * 主壳底部导航：点击 Tab 时回调该 Tab 的根路由。
 */
@Composable
internal fun MainBottomBar(
    selectedIndex: Int,
    onTabSelected: (String) -> Unit
) {
    // getOrNull drops any index past the four routes, so such a tap calls nothing; index 3 sends
    // "profile".
    BottomNavBar(
        selectedIndex = selectedIndex,
        onSelected = { index -> mainTabRoutes.getOrNull(index)?.let(onTabSelected) }
    )
}
