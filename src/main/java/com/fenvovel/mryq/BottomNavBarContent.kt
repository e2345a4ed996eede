/*
 * Draws the bottom tab bar for a Scaffold slot, only when the current back stack entry allows it
 * and the keyboard flag is off. Tab selection switches the main tab. The center and publish clicks
 * both open "home_camera" as single top. Long-press start and end on the center button reach the
 * home drawer only while the route is "home".
 */
package com.fenvovel.mryq

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvovel.mryq.ui.components.BottomNavBar
import com.fenvovel.mryq.ui.navigation.shouldShowBottomTabBar
import com.fenvovel.mryq.ui.navigation.switchMainTab

/** 底部 TabBar：Scaffold 内容槽 */
internal class BottomNavBarContent(
    private val backStackEntry: NavBackStackEntry?,
    private val hideHomeBottomBarForKeyboard: Boolean,
    private val selectedIndex: Int,
    private val navController: NavHostController,
    private val currentRouteForIndex: String,
    private val centerSelected: Boolean,
    private val showPublish: MutableState<Boolean>,
    private val showVoice: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null back stack entry hides the bar, because the safe call yields null rather than
        // true.
        if (backStackEntry?.shouldShowBottomTabBar() == true && !hideHomeBottomBarForKeyboard) {
            BottomNavBar(
                selectedIndex = selectedIndex,
                onSelected = remember(navController) { { navController.switchMainTab(it) } },
                onHomeCenterClick = remember(navController) { { navController.navigate("home_camera") { launchSingleTop = true } } },
                onPublishClick = remember(navController) { { navController.navigate("home_camera") { launchSingleTop = true } } },
                onHomeCenterLongPressStart = remember(currentRouteForIndex) {
                    { if (currentRouteForIndex == "home") sendHomeDrawerAction("long_press_start") }
                },
                onHomeCenterLongPressEnd = remember(currentRouteForIndex) {
                    { if (currentRouteForIndex == "home") sendHomeDrawerAction("long_press_end") }
                },
                isHomePage = currentRouteForIndex == "home"
            )
        }
    }
}
