/*
 * Hosts the home page as a WebView inside Compose, keeping the WebView on a view model scoped to
 * the activity so it can be reused. Keyboard visibility is read on each layout pass, debounced,
 * and sent to the page as script. When the keyboard hides, and after scrolling or a touch ends,
 * the page dim is cleared only if the real keyboard check says the keyboard is closed. Process and
 * screen lifecycle observers pause or resume the WebView, push user info when a token is stored,
 * and re-read the page address from config, reloading it if the address changed. Page messages are
 * routed to native paths through a resolver.
 */
package com.fenvovel.mryq.ui.feature.home

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.tencent.mm.opensdk.utils.Log
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.components.ComposeWebView
import com.fenvovel.mryq.ui.components.H5NativeRouteResolver
import com.fenvovel.mryq.ui.components.WebAppInterface
import com.fenvovel.mryq.ui.components.applyLightAppearance
import com.fenvovel.mryq.ui.components.postUserInfoToH5
import com.fenvovel.mryq.ui.components.resetH5HomeOverlayState
import com.fenvovel.mryq.ui.components.resetH5HomeVisualDim
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.utils.findActivity
import com.fenvovel.mryq.utils.isImeCurrentlyVisible
import com.fenvovel.mryq.utils.isRealKeyboardVisible

import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The default model casts the composition context to ComponentActivity, so with that default the
 * screen must be hosted directly in one.
 */
@Composable
fun WebHomeScreen(
    url: String = AuthStorage.petUrl.orEmpty(),
    onNavigate: (String) -> Unit = {},
    model: WebViewModel = viewModel(LocalContext.current as ComponentActivity),

    ) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the url parameter and is later replaced by a non-blank url or by a refreshed
    // config address. While it is blank, only an empty Box is shown.
    val resolvedUrl = remember { mutableStateOf(url) }
    val ttsInterface = remember { mutableStateOf<TTSJavaScriptInterface?>(null) }
    val audioInterface = remember { mutableStateOf<AudioJavaScriptInterface?>(null) }
    // imeVisible is the raw value from every layout pass. keyboardOpen is the last debounced state
    // reported to the page, and clearHomeH5VisualDimIfSafe also resets it.
    val imeVisible = remember { mutableStateOf(false) }
    val keyboardOpen = remember { mutableStateOf(false) }
    // There are two handlers so that scroll and touch each cancel only their own pending clear:
    // removeCallbacksAndMessages(null) empties the whole handler queue.
    val handler = remember { Handler(Looper.getMainLooper()) }
    val touchHandler = remember { Handler(Looper.getMainLooper()) }

    // 设置输入法模式
    DisposableEffect(Unit) {
        val activity = context as? android.app.Activity
        // The current mode is saved so onDispose can restore it. It is null when the context is
        // not an Activity, and then nothing is restored.
        val originalSoftInputMode = activity?.window?.attributes?.softInputMode
        activity?.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        // The TTS and audio interfaces made in onWebViewCreated are released here too, when the
        // screen leaves composition.
        onDispose {
            ttsInterface.value?.shutdown()
            audioInterface.value?.release()
            if (originalSoftInputMode != null) {
                activity?.window?.setSoftInputMode(originalSoftInputMode)
            }
        }
    }
    val activity = context.findActivity()
    DisposableEffect(activity) {
        val act = activity
        if (act == null) {
            // With no activity there is no decor view to watch, so imeVisible stays false.
            return@DisposableEffect onDispose { }
        }
        val decorView = act.window.decorView
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // This fires on every layout pass, so the value can flip many times. The flow below
            // keeps only settled changes.
            imeVisible.value = decorView.isImeCurrentlyVisible()
        }
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose {
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    // 0.15s 防抖；键盘打开时通知 H5（onKeyboardShow(0) 与 keyboardStateChange）；关闭时清除 H5 变暗
    LaunchedEffect(model, activity) {
        // Example: the keyboard opens, imeVisible goes true and stays so for 150 ms, and the value
        // is collected; if keyboardOpen is already true, nothing happens.
        snapshotFlow { imeVisible.value }
            .distinctUntilChanged()
            .debounce(150L)
            .collect { open ->
                if (open == keyboardOpen.value) return@collect
                // The state is updated before the WebView check, so it is tracked even before any
                // WebView exists.
                keyboardOpen.value = open
                val wv = model.cachedWebView ?: return@collect
                wv.post {
                    if (open) {
                        android.util.Log.d("WebHomeScreen", "IME 可见，通知 H5")
                        // The height is always reported as 0, both to onKeyboardShow and in the
                        // event detail.
                        wv.evaluateJavascript(
                            """
                            (function() {
                                if(window.Android && window.Android.onKeyboardShow) {
                                    window.Android.onKeyboardShow(0);
                                }
                                window.dispatchEvent(new CustomEvent('keyboardStateChange', {
                                    detail: { isOpen: true, height: 0 }
                                }));
                            })();
                            """.trimIndent(),
                            null,
                        )
                    } else {
                        // Closing sends no script to the page. It only tries to clear the dim, and
                        // that is skipped while the real keyboard check still reports open.
                        clearHomeH5VisualDimIfSafe(activity, keyboardOpen, wv, "ime-hide")
                    }
                }
            }
    }

    LaunchedEffect(url) {
        // A blank url is ignored so that it cannot wipe an address already resolved from config.
        if (url.isNotBlank() && resolvedUrl.value != url) {
            resolvedUrl.value = url
        }
    }

    // WebView 存在时初始化TTS接口
    val cachedWebViewForTTS = model.cachedWebView
    // Keyed on the WebView reference, so this runs again when a new WebView is cached. On the
    // first pass ttsInterface may still be null, and then nothing happens.
    DisposableEffect(cachedWebViewForTTS) {
        if (model.cachedWebView != null) {
            ttsInterface.value?.initialize()
        }
        onDispose { }
    }

    // 进程级前后台：进程停止时 onPause，进程回前台时 onResume + toH5
    DisposableEffect(Unit) {
        // Events that arrive before a WebView exists are dropped.
        val processObserver = LifecycleEventObserver { _, event ->
            val wv = model.cachedWebView ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_START -> {
                    wv.onResume()
                    pushUserInfoToH5IfLoggedIn(model)
                }
                Lifecycle.Event.ON_STOP -> {
                    wv.onPause()
                    wv.resetH5HomeOverlayState()
                }
                else -> Unit
            }
        }
        // The process-wide owner fires ON_STOP only when the whole app goes to the background, not
        // when this screen is merely covered.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver)
        onDispose {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(processObserver)
        }
    }

    // 页面生命周期：ON_RESUME 时恢复 WebView、推送用户信息并刷新页面地址
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.cachedWebView?.let { wv ->
                    wv.onResume()
                    wv.applyLightAppearance()
                    clearHomeH5VisualDimIfSafe(activity, keyboardOpen, wv, "home-resume")
                }
                pushUserInfoToH5IfLoggedIn(model)
                // The refresh runs in the composition scope, so it is cancelled if the screen
                // leaves composition.
                scope.launch {
                    refreshPetUrlFromConfig(context, resolvedUrl, model)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        // 注册时已处于 RESUMED：再刷新一次
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            scope.launch {
                refreshPetUrlFromConfig(context, resolvedUrl, model)
            }
        }

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

// 用户信息更新后重新推送给 H5
    LaunchedEffect(Unit) {
        // Collects for as long as the screen is composed. Events of any other type are ignored.
        com.fenvovel.mryq.auth.AuthEventBus.events.collect { event ->
            if (event is com.fenvovel.mryq.auth.AuthEvent.UserInfoUpdated) {
                pushUserInfoToH5IfLoggedIn(model)
            }
        }
    }

    // 恢复WebView到前台
    LaunchedEffect(model.cachedWebView) {
        // Runs again each time the cached WebView reference changes.
        model.cachedWebView?.onResume()
    }

    // 处理 H5 消息：navigate / message / nativeMessage
    val webAppInterface = remember(context, onNavigate) {
        // Rebuilt when context or onNavigate changes, so the callback always uses the current
        // onNavigate.
        WebAppInterface(context) { message ->
            when (message.type) {
                "navigate" -> {
                    val key = message.data?.trim().orEmpty()
                    // args is a JSON string. A blank value, the literal "null" or malformed JSON
                    // all give null params instead of throwing.
                    val params = runCatching {
                        val argsRaw = message.args?.trim().orEmpty()
                        if (argsRaw.isBlank() || argsRaw == "null") null else JSONObject(argsRaw)
                    }.getOrNull()
                    // Example: data is blank and args is {"route":"x"}, so routeKey is "x". A
                    // non-blank data value takes precedence over args.
                    val routeKey = key.ifBlank { params?.optString("route").orEmpty() }.trim()
                    val path = H5NativeRouteResolver.resolve(routeKey, params)
                    // An unresolved route shows a toast and does not navigate.
                    if (path == null) {
                        Log.w("WebHomeScreen", "ignore navigate: key=$routeKey args=$params")
                        CustomToast.info(context, "暂无法打开该页面")
                        return@WebAppInterface
                    }
                    onNavigate(path)
                }
                "message" -> {
                    Log.d("WebHomeScreen", "Received message: ${message.data}")
                }
                "nativeMessage" -> {
                    Log.d("WebHomeScreen", "Received native message: ${message.data}")
                    CustomToast.info(context, "收到H5传值: ${message.data}")
                }
                else -> {
                    Log.d(
                        "WebHomeScreen",
                        "Unhandled message type: ${message.type}, data: ${message.data}, args: ${message.args}",
                    )
                }
            }
        }
    }

    if (resolvedUrl.value.isBlank()) {
        Box(modifier = Modifier.fillMaxSize())
    } else {
        // onPageLoaded treats a load as the first when model.loadedUrl is null or blank, for
        // example after refreshPetUrlFromConfig cleared it. onWebViewCreated stores the WebView on
        // the model and in HomeWebViewHolder, adds listeners, and registers the TTS and audio
        // interfaces under the names the page calls.
        ComposeWebView(
            url = resolvedUrl.value,
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            webAppInterface = webAppInterface,
            interfaceName = "Android",
            cachedWebView = model.cachedWebView,
            onPageLoaded = { _ ->
                // 首次加载时发送 userinfo；之后不再重复发送
                val wv = model.cachedWebView
                val isFirstLoad = model.loadedUrl.isNullOrBlank()
                val loadedUrl = wv?.url?.takeIf { it.isNotBlank() } ?: resolvedUrl.value
                model.loadedUrl = loadedUrl
                trySendToH5(model, wv, isFirstLoad)
            },
            onWebViewCreated = { wv ->
                model.cachedWebView = wv
                model.webViewConfigured = true
                HomeWebViewHolder.set(wv)
                wv.setOnScrollChangeListener { _, _, _, _, _ ->
                    handler.removeCallbacksAndMessages(null)
                    // Each scroll event cancels the pending clear and schedules a new one, so the
                    // clear runs 300 ms after the last scroll.
                    handler.postDelayed(
                        { clearHomeH5VisualDimIfSafe(activity, keyboardOpen, wv, "scroll-idle") },
                        300L,
                    )
                }
                wv.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        touchHandler.removeCallbacksAndMessages(null)
                        // Only ACTION_UP schedules the clear; a new tap within 220 ms replaces the
                        // earlier one.
                        touchHandler.postDelayed(
                            { clearHomeH5VisualDimIfSafe(activity, keyboardOpen, wv, "touch-up") },
                            220L,
                        )
                    }
                    // Returning false leaves the event to the WebView, so scrolling and taps in
                    // the page still work.
                    false
                }
                val ttsJSI = TTSJavaScriptInterface(wv, scope)
                ttsInterface.value = ttsJSI

                val audioJSI = AudioJavaScriptInterface(wv)
                audioInterface.value = audioJSI

                ttsJSI.initialize()

                wv.addJavascriptInterface(ttsJSI, "AndroidTTS")
                wv.addJavascriptInterface(audioJSI, "AndroidAudio")
            },
            enablePullToRefresh = false,
            keepAlive = true,
        )
    }
}

/**
 * A null activity counts as keyboard open, so nothing is cleared. When it does clear, keyboardOpen
 * is reset to false so the next keyboard show is reported again even if the debounced flow missed
 * the hide.
 */
private fun clearHomeH5VisualDimIfSafe(
    activity: Activity?,
    keyboardOpen: MutableState<Boolean>,
    wv: WebView,
    reason: String,
) {
    val realImeOpen = activity?.let { act -> act.isRealKeyboardVisible() } ?: true
    if (realImeOpen) return
    android.util.Log.d("WebHomeScreen", "清除 H5 变暗: $reason")
    keyboardOpen.value = false
    wv.resetH5HomeVisualDim()
}

private suspend fun refreshPetUrlFromConfig(
    context: Context,
    resolvedUrl: MutableState<String>,
    model: WebViewModel,
) {
    // The refresh is forced only when there is no address yet. A null result, a blank address or
    // an unchanged address leaves everything as it is.
    val updated = HomePetUrlSync.refreshFromInitConfig(context, force = resolvedUrl.value.isBlank())
    updated?.let { newUrl ->
        if (newUrl.isNotBlank() && newUrl != resolvedUrl.value) {
            resolvedUrl.value = newUrl
            // Clearing loadedUrl makes the next onPageLoaded count as a first load, so the new
            // page gets user info with the larger retry count.
            model.loadedUrl = null
            model.cachedWebView?.loadUrl(newUrl)
        }
    }
}

/**
 * Does nothing without a non-blank token or a cached WebView. Otherwise it posts user info with 3
 * retries.
 */
private fun pushUserInfoToH5IfLoggedIn(model: WebViewModel) {
    val token = AuthStorage.getToken().orEmpty()
    if (token.isNotBlank()) {
        val wv = model.cachedWebView ?: return
        wv.postUserInfoToH5(maxRetries = 3) { result ->
            Log.d("WebHomeScreen", "toH5(userinfo) result=$result")
        }
    }
}

/**
 * When called from onPageLoaded, loadedUrl has just been set, so a later load returns early unless
 * wv.url is null.
 */
private fun trySendToH5(model: WebViewModel, currentWebView: WebView?, isFirstLoad: Boolean = false) {
    val wv = currentWebView ?: return
    // 后续页面加载不重复推 userinfo
    if (!isFirstLoad && model.loadedUrl != null && wv.url != null) return

    val token = AuthStorage.getToken().orEmpty()
    if (token.isNotBlank()) {
        // A first load allows 10 retries; any other load allows 1.
        wv.postUserInfoToH5(maxRetries = if (isFirstLoad) 10 else 1) { result ->
            Log.d("WebHomeScreen", "toH5(userinfo) result=$result")
        }
    }
}
