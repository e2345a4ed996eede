/*
 * Builds the main activity's root screen: it picks the start route from the stored token, shows
 * the privacy consent dialog, and holds back share deep links and location refresh until consent
 * is stored. Most state is keyed on the current back stack entry, so each navigation re-reads
 * consent, clears the policy-page flag and resets home drawer state once the route is not home. A
 * process lifecycle observer resumes the home WebView and pushes user info on foreground, and
 * marks the activity as backgrounded on stop. The two helpers at the end forward to whatever
 * WebView HomeWebViewHolder holds, and do nothing when it holds none.
 */
package com.fenvovel.mryq

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.components.PrivacyPolicyConsentDialog
import com.fenvovel.mryq.ui.components.applyLightAppearance
import com.fenvovel.mryq.ui.components.postToH5
import com.fenvovel.mryq.ui.components.postUserInfoToH5
import com.fenvovel.mryq.ui.components.resetH5HomeOverlayState
import com.fenvovel.mryq.ui.feature.activity.rememberPublishActivityAction
import com.fenvovel.mryq.ui.feature.home.HomeWebViewHolder
import com.fenvovel.mryq.ui.navigation.bottomTabSelectedIndex
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.talsatec.silverhair.manager.AppLocationFetcher
import org.json.JSONObject

/**
 * Root composable called from the activity; the activity itself carries pendingDeepLinkSlug and
 * wasAppInBackground, which this code reads and writes.
 */
@Composable
internal fun MainActivityOnCreateContent(activity: MainActivity) {
    // Keyed on Unit, so it runs once each time this content enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { runStartupChecks(activity) }

    // 根据是否已登录决定启动页
    val startRoute = remember {
        // 有 token 进入首页，否则进入登录页
        if (!com.fenvovel.mryq.auth.AuthStorage.getToken().isNullOrEmpty()) "home" else "login"
    }
    val context = LocalContext.current
    val navController: NavHostController = rememberNavController()
    // Read as state, so each navigation recomposes this function and restarts the effects keyed on
    // the entry or its route.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // 隐私政策已同意：启动时读一次，路由变化后刷新
    val privacyAgreed = remember {
        mutableStateOf(com.fenvovel.mryq.auth.AuthStorage.hasAgreedPrivacyPolicy())
    }
    // Keyed on the route string, so moving between two entries with the same route does not
    // re-read consent.
    LaunchedEffect(navBackStackEntry?.destination?.route) {
        privacyAgreed.value = com.fenvovel.mryq.auth.AuthStorage.hasAgreedPrivacyPolicy()
    }
    // 仅已同意隐私时按当前路由刷新定位
    LaunchedEffect(navBackStackEntry?.destination?.route, privacyAgreed.value) {
        // Consent is read from storage, not from privacyAgreed; that value is only a key, so
        // agreeing in the dialog reruns this and refreshes location right away.
        if (com.fenvovel.mryq.auth.AuthStorage.hasAgreedPrivacyPolicy()) AppLocationFetcher.refreshLocationForPrivacyRoute(context, activity)
    }
    // 是否已从弹窗打开协议/隐私页（打开期间不显示弹窗）
    val openedPolicyPage = remember { mutableStateOf(false) }
    // Keyed on the whole entry, so it reruns on every navigation, even to the same route.
    LaunchedEffect(navBackStackEntry) {
        // 从协议/隐私页返回后重新显示弹窗
        if (navBackStackEntry?.destination?.route?.startsWith("web") != true) {
            // A null route also clears the flag; while a web route is on top the flag stays true
            // and the dialog stays hidden.
            openedPolicyPage.value = false
        }
    }
    // 未同意隐私且不在协议页时弹窗
    val showPrivacyDialog = !com.fenvovel.mryq.auth.AuthStorage.hasAgreedPrivacyPolicy() && !openedPolicyPage.value

    // 隐私政策弹窗：继续访问（记录已同意）、退出应用、用户协议、隐私政策
    if (showPrivacyDialog) {
        // Visibility comes straight from storage on each recomposition; after onAgree, the write
        // to privacyAgreed triggers the recomposition that hides the dialog.
        PrivacyPolicyConsentDialog(
            onAgree = {
                com.fenvovel.mryq.auth.AuthStorage.setPrivacyPolicyAgreed(true)
                privacyAgreed.value = true
                // 若已有待打开的分享 slug，交给深链处理
                com.fenvovel.mryq.auth.AuthStorage.getPendingShareSlug()?.takeIf { it.isNotBlank() }?.let { slug ->
                    activity.pendingDeepLinkSlug.value = slug
                }
            },
            onDismiss = { activity.finish() },
            onUserAgreementClick = {
                openedPolicyPage.value = true
                val url = "https://app.example/user-agreement-android.html"
                navController.navigate(com.fenvovel.mryq.ui.navigation.routes.CommonRoutes.web(url, "用户协议"))
            },
            onPrivacyPolicyClick = {
                openedPolicyPage.value = true
                val url = "https://app.example/privacy-policy-android.html"
                navController.navigate(com.fenvovel.mryq.ui.navigation.routes.CommonRoutes.web(url, "隐私政策"))
            }
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        val deepLinkPendingForNav = remember { mutableStateOf<String?>(null) }

        // 待打开的分享 slug：未同意隐私时不打开详情，点「继续访问」后再处理
        val pendingSlug = activity.pendingDeepLinkSlug
        // Reruns when a slug arrives or consent flips, so a slug that is set before consent waits
        // here until agreement.
        LaunchedEffect(pendingSlug.value, privacyAgreed.value) {
            val slug = pendingSlug.value ?: return@LaunchedEffect
            if (!privacyAgreed.value) {
                // Returns without clearing, so the slug survives until privacyAgreed becomes true.
                return@LaunchedEffect
            }
            // Cleared before navigating; that write restarts the effect, which then stops at the
            // null check, so each slug is handled once.
            pendingSlug.value = null
            if (slug.isBlank()) {
                return@LaunchedEffect
            }
            val hasToken = !com.fenvovel.mryq.auth.AuthStorage.getToken().isNullOrEmpty()
            if (!hasToken) {
                // Without a token the slug is dropped, not kept for after login.
                navController.navigate("login") { launchSingleTop = true }
            } else {
                // The slug is used as a route; with stack home → profile, popping up to home
                // (kept) gives home → slug.
                navController.navigate(slug) { popUpTo("home") { inclusive = false }; launchSingleTop = true }
            }
        }

        val currentRoute = navBackStackEntry?.destination?.route
        // -1 stands for "not a tab root" and hides the bottom bar below.
        val currentTab = navBackStackEntry?.bottomTabSelectedIndex().let { it ?: -1 }
        val isPublishRoute = currentRoute == "smart_publish"

        // 首页且键盘弹出
        val density = LocalDensity.current
        // Any nonzero bottom inset from the IME, in pixels, is taken as the keyboard being open.
        val isKeyboardVisible = WindowInsets.ime.getBottom(density) > 0
        val showKeyboardSpacer = currentRoute == "home" && isKeyboardVisible

        val homeDrawerOpen = remember { mutableStateOf(false) }
        val shouldHideBottomNav = remember { mutableStateOf(false) }

        // Remembered per navController so the lambda handed to the publish action keeps its
        // identity across recompositions.
        val navigateToRoute: (String) -> Unit = remember(navController) {
            { route ->
                navController.navigate(route) {
                    launchSingleTop = true
                    // restoreState brings back saved state of a destination that was popped with
                    // saveState.
                    restoreState = true
                }
            }
        }
        val publishAction = rememberPublishActivityAction(navigateToRoute)

        val publishSheetVisible = remember { mutableStateOf(false) }
        // Runs on every navigation; staying on home leaves the drawer, hidden-bar and sheet flags
        // as they are.
        LaunchedEffect(navBackStackEntry) {
            // 离开首页后复位抽屉及底栏相关状态
            if (navBackStackEntry?.destination?.route != "home") {
                homeDrawerOpen.value = false
                shouldHideBottomNav.value = false
                publishSheetVisible.value = false
            }
        }

        // WebSocket 连接状态
        val wsStatus = remember { mutableStateOf("WS 未连接") }
        val wsDotColor = remember { mutableStateOf(Color(0xFFB00020)) }
        val snackbarHostState = remember { SnackbarHostState() }

        val wsTestResult = remember { mutableStateOf<String?>(null) }

        val scope = rememberCoroutineScope()

        val wsMessage = remember { mutableStateOf("") }

        // 监听进程前后台切换
        DisposableEffect(Unit) {
            // Location calls below get the application context instead of the composition's
            // context.
            val applicationContext = context.applicationContext
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    // Process-level ON_START, so it fires when the app as a whole comes to the
                    // foreground, not on each activity start.
                    Lifecycle.Event.ON_START -> {
                        val token = com.fenvovel.mryq.auth.AuthStorage.getToken()
                        // Skipped entirely when no home WebView is held.
                        HomeWebViewHolder.get()?.let { view ->
                            view.onResume()
                            view.applyLightAppearance()
                            view.resetH5HomeOverlayState()
                        }

                        // 从后台回到前台：已同意隐私且有定位权限时刷新定位并上报 user/location
                        if (activity.wasAppInBackground) {
                            // Cleared first, so the location refresh runs once per
                            // background-to-foreground trip.
                            activity.wasAppInBackground = false
                            // Both stored consent and a granted location permission are needed;
                            // otherwise the flag is still cleared and nothing is fetched.
                            if (com.fenvovel.mryq.auth.AuthStorage.hasAgreedPrivacyPolicy() && AppLocationFetcher.hasLocationPermission(applicationContext)) {
                                Log.i("MainActivity", "后台回前台，刷新定位并上报 user/location")
                                AppLocationFetcher.refresh(applicationContext, "foreground")
                            }
                        }
                        // User info is pushed on each foreground start whenever a non-blank token
                        // exists, whether or not the app was in the background before.
                        if (!token.isNullOrBlank()) {
                            HomeWebViewHolder.get()?.let { wv ->
                                wv.postUserInfoToH5(5) { result ->
                                    Log.d("MainActivity", "foreground toH5(userinfo) result=$result")
                                }
                            }
                        }
                    }
                    // Process-level ON_STOP, sent once no activity of the app is started.
                    Lifecycle.Event.ON_STOP -> {
                        // 标记应用进入后台
                        activity.wasAppInBackground = true
                        resetHomeH5OverlayIfNeeded()
                    }
                    else -> {}
                }
            }
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
            // Removing on dispose keeps this observer, which captures the activity, from staying
            // on the process lifecycle.
            onDispose { ProcessLifecycleOwner.get().lifecycle.removeObserver(observer) }
        }

        // 无 token 却停留在首页时跳转登录页
        LaunchedEffect(Unit) {
            // Runs once; if the graph has no current destination yet, the check fails and nothing
            // happens.
            if (com.fenvovel.mryq.auth.AuthStorage.getToken().isNullOrEmpty() && navController.currentDestination?.route == "home") {
                navController.navigate("login") { launchSingleTop = true }
            }
        }

        // Zero content insets and a transparent container leave inset handling to the screens;
        // innerPadding only reflects the bottom bar.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = androidx.compose.ui.graphics.Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                // 仅底部 Tab 根路由显示底部导航；发布页、首页键盘弹出、抽屉打开时隐藏
                val showBottomBar =
                    currentTab >= 0 &&
                    !isPublishRoute &&
                    !showKeyboardSpacer &&
                    !shouldHideBottomNav.value &&
                    !homeDrawerOpen.value
                if (showBottomBar) {
                    // Tapping the tab that is already current is ignored, so its screen is not
                    // rebuilt.
                    MainBottomBar(
                        selectedIndex = currentTab,
                        onTabSelected = { route ->
                            if (route != currentRoute) {
                                navController.navigate(route) { launchSingleTop = true; restoreState = true }
                            }
                        }
                    )
                }
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
        ) { innerPadding ->
            NavGraph(
                navController = navController,
                startRoute = startRoute,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                onOpenPublishActivity = publishAction,
                onHomeDrawerAction = { action -> sendHomeDrawerAction(action) },
                onHomeDrawerOpenChange = { homeDrawerOpen.value = it },
                onBottomNavHiddenChange = { shouldHideBottomNav.value = it }
            )
        }
        val routesWithoutBottomBar = listOf("home", "login", "forgot_password")
    }
}

/**
 * Does nothing when no home WebView is held.
 */
internal fun resetHomeH5OverlayIfNeeded() {
    HomeWebViewHolder.get()?.let { it.resetH5HomeOverlayState() }
}

// 通知 H5 首页输入抽屉执行指定动作
internal fun sendHomeDrawerAction(action: String) {
    // Silently drops the action when the home WebView is not held.
    val view = HomeWebViewHolder.get() ?: return
    val payload = JSONObject()
    payload.put("action", action)
    // Sends {"action": action} on the "chat-input-drawer" channel with retryCount 1.
    view.postToH5("chat-input-drawer", payload, retryCount = 1)
}
