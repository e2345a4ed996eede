/*
 * Lays out the main screen's content area, hosts the navigation graph, and shows the voice
 * assistant and publish dialogs on top of it. The padding is chosen from the current route and the
 * keyboard height. The two MutableState flags are owned by the caller and drive both dialogs. The
 * nav graph's home action sets showPublish, and each dialog action that navigates clears its own
 * flag first. Most navigations use launchSingleTop and restoreState.
 */
package com.fenvovel.mryq

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvovel.mryq.ui.components.SmartPublishDialog
import com.fenvovel.mryq.ui.components.VoiceAssistantDialog
import com.fenvovel.mryq.ui.navigation.AppNavGraph
import com.fenvovel.mryq.ui.navigation.isTabEmbeddedVideoRoute

/**
 * 主界面内容：Scaffold 内容区布局、导航图，以及语音助手与发布弹窗。
 */
@Composable
fun MainActivityContent(
    innerPadding: PaddingValues,
    navController: NavHostController,
    launchPublishActivity: () -> Unit,
    currentRouteForIndex: String?,
    backStackEntry: NavBackStackEntry?,
    density: Density,
    startDestination: String,
    showPublish: MutableState<Boolean>,
    showVoice: MutableState<Boolean>,
) {
    val layoutDir = LocalLayoutDirection.current
    // Exact match on "home", so nested or parameterised home routes do not count as home here.
    val isHome = currentRouteForIndex == "home"
    // 春晚详情页全屏显示，不使用 Scaffold 内边距
    val fullscreenFeedRoute =
        currentRouteForIndex?.startsWith("community_spring_gala_detail") == true
    // 以 video 开头的路由，除底栏 Tab 内嵌的视频页外，均全屏显示
    val fullBleedVideo =
        currentRouteForIndex?.startsWith("video") == true &&
            (backStackEntry == null || !backStackEntry.isTabEmbeddedVideoRoute())
    // Keyboard height in pixels from the current density, clamped to at least zero so that ime > 0
    // holds only while the keyboard is actually showing.
    val ime = WindowInsets.ime.getBottom(density).coerceAtLeast(0)
    val innerPaddingForIme =
        when {
            // Full-bleed routes drop all Scaffold padding, so their content extends under the top
            // and bottom bars.
            fullscreenFeedRoute || fullBleedVideo -> PaddingValues(0.dp)
            // 首页键盘弹出时去掉底部内边距，由 imePadding 处理
            isHome && ime > 0 ->
                PaddingValues(
                    start = innerPadding.calculateStartPadding(layoutDir),
                    top = innerPadding.calculateTopPadding(),
                    end = innerPadding.calculateEndPadding(layoutDir),
                    bottom = 0.dp,
                )
            else -> innerPadding
        }
    Box(Modifier.fillMaxSize().background(Color.White)) {
        // Padding is applied before imePadding. On home with the keyboard open, the bottom is
        // zero, so the keyboard inset alone sets the bottom gap instead of stacking on the
        // Scaffold's bottom padding.
        Box(Modifier.fillMaxSize().padding(innerPaddingForIme).imePadding()) {
            AppNavGraph(
                navController = navController,
                startDestination = startDestination,
                onHomeAction = { showPublish.value = true },
            )
        }
    }

    // The dialog is composed only while showVoice is true; only the community-topic action closes
    // it and navigates.
    if (showVoice.value) {
        VoiceAssistantDialog(
            onDismiss = { showVoice.value = false },
            // 其余操作暂为空实现
            onAddFavorite = { },
            onOrderFood = { },
            onCall120 = { },
            onAddCommunityTopic = {
                showVoice.value = false
                navController.navigate("publish_topic") {
                    // launchSingleTop avoids pushing a second publish_topic on top of an existing
                    // one, and restoreState brings back any state previously saved for it.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            onInviteJoinInvite = { }
        )
    }

    // Every action clears showPublish before acting, so the dialog leaves composition on the next
    // recomposition; onGoVideoEdit hands off to the caller's launchPublishActivity instead of the
    // nav graph.
    if (showPublish.value) {
        SmartPublishDialog(
            onDismiss = { showPublish.value = false },
            onCreateTopic = {
                showPublish.value = false
                navController.navigate("publish_topic") {
                    launchSingleTop = true
                    restoreState = true
                }
            },
            onPublishDynamic = {
                showPublish.value = false
                navController.navigate("publish_dynamic") {
                    launchSingleTop = true
                    restoreState = true
                }
            },
            onGoVideoEdit = {
                showPublish.value = false
                launchPublishActivity()
            },
            onCreateGroup = {
                showPublish.value = false
                navController.navigate("chat_demo") {
                    launchSingleTop = true
                    restoreState = true
                }
            },
            onOpenLive = {
                showPublish.value = false
                navController.navigate("home") {
                    // This behaves like a tab switch: everything above the start destination is
                    // popped with its state saved, then home is restored from any saved state.
                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
        )
    }
}
