/*
 * Hosts the whole Compose UI in one activity and prepares the window around it: it scales fonts
 * through the context and resources, locks portrait, and draws edge-to-edge over a splash
 * background. Share links arrive three ways: through the launch intent, through onNewIntent, and
 * through the clipboard in onResume. Each way writes a slug into pendingDeepLinkSlug, and a
 * Compose effect resolves that slug to a route only after the privacy policy is agreed. A
 * lifecycle observer replays the launch splash after the app returns from the background. The
 * privacy gate, the privacy dialog and the splash are stacked over the Scaffold in one Box.
 */
package com.fenvovel.mryq

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.share.ShareLinkRouter
import com.fenvovel.mryq.ui.feature.privacy.PrivacyPolicyDialog
import com.fenvovel.mryq.ui.feature.privacy.PrivacyPolicyGate
import com.fenvovel.mryq.ui.feature.splash.SplashDrawablePreloader
import com.fenvovel.mryq.ui.feature.splash.SplashScreen
import com.fenvovel.mryq.ui.feature.activity.rememberPublishActivityAction
import com.fenvovel.mryq.ui.navigation.AppNavGraph
import com.fenvovel.mryq.ui.navigation.bottomTabSelectedIndex
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.ui.navigation.safeNavigate
import com.fenvovel.mryq.ui.theme.SilverHairTheme
import com.fenvovel.mryq.utils.FontScaleContext
import com.fenvovel.mryq.utils.enforcePortraitOnConfiguration
import com.fenvovel.mryq.utils.lockPortraitOrientation
import com.talsatec.silverhair.init.DeferredAppInitializer
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Shared between the activity callbacks and the composition. Because this is Compose state, a
     * write from absorbShareDeepLink, onResume or the init effect restarts the deep-link
     * LaunchedEffect keyed on its value. Null means nothing is pending, and that effect sets it
     * back to null once it has handled a slug.
     */
    internal val pendingDeepLinkSlug = mutableStateOf<String?>(null)

    /** 切后台再回 App → 重新走开屏 */
    @Volatile
    internal var wasAppInBackground = false

    /**
     * Wrapping the base context here routes every later lookup through FontScaleContext, before
     * onCreate runs.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScaleContext.wrap(newBase))
    }

    /**
     * Adjusts the resources object from the superclass on every call, then returns that same
     * object. Callers that bypass the wrapped context still see the adjusted values.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        FontScaleContext.applyToResources(resources, this)
        return resources
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate and before setContent, so the first composition reads the
        // adjusted metrics.
        FontScaleContext.applyToContext(this)
        lockPortraitOrientation()
        // 已预加载 → 直接切 splash 图；否则用 splash_screen_art 作窗口背景
        if (!SplashDrawablePreloader.applyToWindowIfReady(window)) {
            window.setBackgroundDrawableResource(R.drawable.splash_screen_art)
        }
        // 内容延伸到系统栏下方（edge-to-edge）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 状态栏透明、导航栏白色；关闭导航栏对比度蒙层
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.WHITE
        // isNavigationBarContrastEnforced exists only from API 29, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // Light appearance gives dark icons, which stay readable on the white navigation bar and
        // the light content under the transparent status bar.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightNavigationBars = true
            isAppearanceLightStatusBars = true
        }

        // Runs before setContent, so a slug from the launching intent is already pending when the
        // deep-link effect first runs.
        absorbShareDeepLink(intent)

        setContent {
            SilverHairTheme {
                val navController = rememberNavController()
                val context = LocalContext.current
                val appScope = rememberCoroutineScope()
                // 开屏显隐状态，与 Navigation 的 currentRoute 分开
                var showLaunchSplash by rememberSaveable { mutableStateOf(true) }
                // Lets ON_STOP tell a stop that follows a resume apart from any other stop.
                var lastLifecycleState by remember { mutableStateOf(Lifecycle.State.INITIALIZED) }
                // 未同意隐私前不执行 init
                var privacyAgreed by remember { mutableStateOf(AuthStorage.hasAgreedPrivacyPolicy()) }

                // Rereads the stored flag once after the first composition, in case it changed
                // since the remember initializer ran.
                LaunchedEffect(Unit) {
                    privacyAgreed = AuthStorage.hasAgreedPrivacyPolicy()
                }

                // Keyed on privacyAgreed, so it runs again when the user agrees. It checks storage
                // rather than the state value. The order is init, then the share config refresh,
                // then the clipboard read; a non-blank clipboard slug wakes the deep-link effect
                // below.
                LaunchedEffect(privacyAgreed) {
                    if (!AuthStorage.hasAgreedPrivacyPolicy()) return@LaunchedEffect
                    DeferredAppInitializer.init(context.applicationContext)
                    com.fenvovel.mryq.share.ShareConfig.refreshFromInitConfig()
                    DeferredAppInitializer.readShareClipboardIfAllowed(context.applicationContext)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { pendingDeepLinkSlug.value = it }
                }

                // 切到后台 → 下次回到前台再播开屏 LOGO
                val lifecycleOwner = LocalLifecycleOwner.current
                // The observer is removed in onDispose, so a new lifecycleOwner never leaves two
                // observers attached.
                DisposableEffect(lifecycleOwner) {
                    lastLifecycleState = lifecycleOwner.lifecycle.currentState
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_STOP -> {
                                // 只有 RESUMED 之后的 ON_STOP 才算「切后台」
                                if (lastLifecycleState == Lifecycle.State.RESUMED) {
                                    wasAppInBackground = true
                                }
                                // Every stop records CREATED. Example: launch gives ON_RESUME and
                                // RESUMED; Home gives ON_STOP, which sees RESUMED and sets the
                                // flag; returning gives ON_RESUME, which clears the flag and shows
                                // the splash again. A second stop without a resume in between does
                                // not count.
                                lastLifecycleState = Lifecycle.State.CREATED
                            }
                            Lifecycle.Event.ON_RESUME -> {
                                lastLifecycleState = Lifecycle.State.RESUMED
                                if (wasAppInBackground) {
                                    wasAppInBackground = false
                                    showLaunchSplash = true
                                }
                            }
                            else -> { /* ON_CREATE 等不改 */ }
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }

                // True while a legal-document web route is on top. The user can then read an
                // agreement opened from the dialog without the gate or the dialog covering it.
                var suppressPrivacyDialogForReading by remember { mutableStateOf(false) }
                val backStackEntry by navController.currentBackStackEntryAsState()
                LaunchedEffect(backStackEntry) {
                    suppressPrivacyDialogForReading = CommonRoutes.isLegalDocumentWebRoute(backStackEntry)
                }
                // Set by dismiss, disagree or switch-to-gate, which leaves only the gate visible.
                // The gate's onShowDialog clears it to reopen the dialog.
                var privacyDialogDismissed by remember { mutableStateOf(false) }
                // Example: not agreed, not dismissed and on an ordinary route shows the dialog.
                // Opening the user agreement makes suppress true, which hides both the gate and
                // the dialog until the user navigates back.
                val showPrivacyDialog =
                    !privacyAgreed && !privacyDialogDismissed && !suppressPrivacyDialogForReading

                Box(Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // These three holders are passed to HomeTabSyncJob, the bottom bar and
                        // MainActivityContent. The bottom bar also gets their combined value,
                        // showPublish or showVoice.
                        val showPublish = remember { mutableStateOf(false) }
                        val showVoice = remember { mutableStateOf(false) }
                        val wasOnHomeTab = remember { mutableStateOf(false) }
                        // An empty string when there is no back stack entry yet, so the string
                        // comparisons below never see null.
                        val route = backStackEntry?.destination?.route.orEmpty()
                        val density = LocalDensity.current
                        // Keyed on the entry, so it runs again after every navigation.
                        LaunchedEffect(backStackEntry) { HomeTabSyncJob(backStackEntry, showVoice, showPublish, wasOnHomeTab)() }
                        // Keyed on the controller, so it runs for as long as that controller is
                        // remembered.
                        LaunchedEffect(navController) { AuthEventListener(navController).run() }
                        val publishAction = rememberPublishActivityAction({ navController.navigate(it) })
                        // The transparent container and zero insets keep the edge-to-edge layout.
                        // The bottom bar gets a flag that is true only on "home" with a nonzero
                        // IME bottom inset, and index -1 when there is no entry.
                        Scaffold(
                            containerColor = androidx.compose.ui.graphics.Color.Transparent,
                            contentWindowInsets = WindowInsets(0, 0, 0, 0),
                            bottomBar = { BottomNavBarContent(backStackEntry, route == "home" && WindowInsets.ime.getBottom(density) > 0, backStackEntry?.bottomTabSelectedIndex() ?: -1, navController, route, showPublish.value || showVoice.value, showPublish, showVoice)() }
                        ) { innerPadding ->
                            MainActivityContent(innerPadding, navController, publishAction, route, backStackEntry, density, "home", showPublish, showVoice)
                        }
                    }
                    // Box children draw in order, so the gate covers the app, the dialog covers
                    // the gate, and the splash covers everything.
                    if (!privacyAgreed && !suppressPrivacyDialogForReading) {
                        PrivacyPolicyGate(
                            modifier = Modifier.fillMaxSize(),
                            onAgree = {
                                AuthStorage.setHasAgreedPrivacyPolicy(true)
                                privacyAgreed = true
                                privacyDialogDismissed = false
                            },
                            onShowDialog = {
                                privacyDialogDismissed = false
                            }
                        )
                    }
                    // The agreement links navigate to web routes, which sets the suppress flag
                    // above and hides this dialog while the document is open.
                    if (showPrivacyDialog) {
                        PrivacyPolicyDialog(
                            onDismiss = { privacyDialogDismissed = true },
                            onAgree = {
                                AuthStorage.setHasAgreedPrivacyPolicy(true)
                                privacyAgreed = true
                                privacyDialogDismissed = false
                            },
                            onDisagree = {
                                privacyDialogDismissed = true
                            },
                            onSwitchToGate = {
                                privacyDialogDismissed = true
                            },
                            onOpenUserAgreement = {
                                navController.navigate(CommonRoutes.web("https://app.example/user-agreement-android.html", "用户协议"))
                            },
                            onOpenPrivacyPolicy = {
                                navController.navigate(CommonRoutes.web("https://app.example/privacy-policy-android.html", "隐私政策"))
                            }
                        )
                    }
                    // The splash is not composed while the dialog is showing, so the splash never
                    // hides the dialog.
                    if (!showPrivacyDialog) {
                        SplashScreen(
                            visible = showLaunchSplash,
                            onPrimaryRendered = {
                                if (showLaunchSplash) {
                                    // appScope belongs to the activity-level composition, so the
                                    // release keeps running after the splash leaves the
                                    // composition.
                                    appScope.launch {
                                        releaseSplashAfterFrame()
                                    }
                                }
                            },
                            onDismissFinished = {
                                if (showLaunchSplash) {
                                    // The guard keeps a late callback from writing state when the
                                    // splash is already hidden.
                                    showLaunchSplash = false
                                }
                            }
                        )
                    }
                }

                // 已同意隐私后才解析分享链接（避免未同意时 init）
                LaunchedEffect(privacyAgreed, pendingDeepLinkSlug.value) {
                    // Before agreement the slug stays pending in memory and storage, and this
                    // effect runs again once privacyAgreed flips.
                    if (!privacyAgreed) return@LaunchedEffect
                    // Falls back to the slug that absorbShareDeepLink persisted, so a link
                    // received before agreement or in an earlier launch is still handled.
                    val slug = pendingDeepLinkSlug.value?.takeIf { it.isNotBlank() }
                        ?: AuthStorage.getPendingShareSlug()?.takeIf { it.isNotBlank() }
                    if (slug.isNullOrBlank()) return@LaunchedEffect
                    DeferredAppInitializer.init(context.applicationContext)
                    com.fenvovel.mryq.share.ShareConfig.refreshFromInitConfig()

                    val resolved = ShareLinkRouter.resolveSlug(slug)
                    // On a failed resolve only the in-memory value is cleared; the stored slug is
                    // kept.
                    if (resolved == null) {
                        pendingDeepLinkSlug.value = null
                        return@LaunchedEffect
                    }
                    val route = resolved.route
                    pendingDeepLinkSlug.value = null
                    if (route.isNullOrBlank()) {
                        AuthStorage.clearPendingShareSlug()
                        return@LaunchedEffect
                    }
                    // A "login" route is dropped when a token already exists, and the stored slug
                    // is cleared so it is not replayed.
                    if (route == "login") {
                        val token = AuthStorage.getToken()
                        if (!token.isNullOrBlank()) {
                            AuthStorage.clearPendingShareSlug()
                            return@LaunchedEffect
                        }
                    }
                    // The stored slug is cleared only after navigating, so it survives until a
                    // route has been used.
                    navController.safeNavigate(route, context)
                    AuthStorage.clearPendingShareSlug()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent would keep returning the intent that started the activity.
        setIntent(intent)
        absorbShareDeepLink(intent)
    }

    /**
     * 回到前台时重新锁定竖屏，并尝试从剪贴板读取分享 slug。
     */
    override fun onResume() {
        super.onResume()
        // Reapplied on every return to the foreground.
        lockPortraitOrientation()
        // 剪贴板中有分享 slug（且允许读取）时写入待处理链接
        val clipboardSlug = DeferredAppInitializer.readShareClipboardIfAllowed(this)
        // A non-blank slug restarts the deep-link effect, which still waits for privacy agreement
        // before resolving.
        if (!clipboardSlug.isNullOrBlank()) {
            pendingDeepLinkSlug.value = clipboardSlug
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        FontScaleContext.applyToContext(this)
        // FontScaleContext is reapplied first, then portrait is enforced against the new
        // configuration.
        enforcePortraitOnConfiguration(newConfig)
    }

    /**
     * handleIncomingUri receives the uri even when it is null. A slug from the intent is persisted
     * so it survives until the deep-link effect clears it. With no slug in the intent, the stored
     * one is pushed again, so a pending link from an earlier launch is retried.
     */
    private fun absorbShareDeepLink(intent: Intent?) {
        val uri = intent?.data
        ShareLinkRouter.handleIncomingUri(uri)
        val slugFromIntent = ShareLinkRouter.slugFromUri(uri)
        if (!slugFromIntent.isNullOrBlank()) {
            AuthStorage.savePendingShareSlug(slugFromIntent)
        }
        val slug = slugFromIntent ?: AuthStorage.getPendingShareSlug()
        if (!slug.isNullOrBlank()) {
            pendingDeepLinkSlug.value = slug
        }
    }

    // 等一帧后把窗口背景换成白色，并释放预加载的 splash 图
    private suspend fun releaseSplashAfterFrame() {
        // Suspends until the next frame, so the window background is swapped only after the splash
        // composable has drawn over it. The preloaded drawable is released once the window no
        // longer uses it.
        withFrameNanos { }
        window.setBackgroundDrawableResource(android.R.color.white)
        SplashDrawablePreloader.release()
    }
}
