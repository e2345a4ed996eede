/*
 * Hosts an Android WebView inside Compose, using either a fresh view or a supplied instance that
 * can outlive the composable. The AndroidView factory detaches and configures the view, registers
 * JavaScript interfaces and sets a chrome client for progress, alerts and permission requests. It
 * also sets a web client for page lifecycle and payment-scheme links, then loads the URL once.
 * After that, update reloads only on a real URL change, and onRelease detaches the view and
 * destroys it unless it is retained. The isLoading and progress states are written from WebView
 * callbacks and read to draw the top bar, while webViewState feeds the back handler.
 */
package com.fenvovel.mryq.ui.components

import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

/**
 * Forces a white, non-darkened look: white background, no overscroll effect, text zoom pinned at
 * 100 percent, and page darkening switched off. It is called from both the factory and update, so
 * the look is reapplied whenever a retained view comes back.
 */
fun WebView.applyLightAppearance() {
    setBackgroundColor(android.graphics.Color.WHITE)
    setLayerType(View.LAYER_TYPE_NONE, null)
    overScrollMode = View.OVER_SCROLL_NEVER

    settings.textZoom = 100
    // The newer algorithmic-darkening switch is preferred; deprecated force-dark is used only when
    // that is missing, and nothing is changed when neither feature exists.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
        WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false)
    } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
        @Suppress("DEPRECATION")
        WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF)
    }
}

/**
 * The alias parameters default to their primary counterparts, so a caller may use either name, and
 * when both are passed the alias value is the one used.
 */
@Composable
fun ComposeWebView(
    url               : String,
    modifier          : Modifier = Modifier,
    onPageStarted     : (String) -> Unit = {},
    onPageFinished    : (String) -> Unit = {},
    jsBridge          : Any?      = null,
    jsBridgeName      : String    = "Android",
    jsInterfaces      : Map<String, Any> = emptyMap(),
    preCreatedWebView : WebView? = null,
    onWebViewCreated  : (WebView) -> Unit = {},
    enableTouchFocus  : Boolean = false,
    enableImeInsets   : Boolean = true,
    retainInstance    : Boolean = false,
    // The home screen's names for jsBridge, jsBridgeName, preCreatedWebView, onPageFinished and
    // retainInstance. There is no pull-to-refresh around the page, so enablePullToRefresh has
    // nothing to switch.
    webAppInterface   : Any?      = jsBridge,
    interfaceName     : String    = jsBridgeName,
    cachedWebView     : WebView?  = preCreatedWebView,
    onPageLoaded      : (String) -> Unit = onPageFinished,
    keepAlive         : Boolean   = retainInstance,
    enablePullToRefresh: Boolean  = false,
) {
    // These locals shadow the primary parameters with the alias values. For example, passing only
    // jsBridge gives webAppInterface = jsBridge, so the bridge still arrives here.
    val jsBridge = webAppInterface
    val jsBridgeName = interfaceName
    val preCreatedWebView = cachedWebView
    val onPageFinished = onPageLoaded
    val retainInstance = keepAlive
    val context = LocalContext.current
    val permissionRequester = rememberRuntimePermissionRequester()
    // Starts as not loading only when retaining and the supplied view already has a URL, so a
    // kept-alive page shows no bar on return. Example: retainInstance = true with a loaded view
    // gives false, while a null view gives true. It is keyed on both inputs so that a different
    // instance or flag recomputes it.
    var isLoading by remember(preCreatedWebView, retainInstance) {
        mutableStateOf(!(retainInstance && !preCreatedWebView?.url.isNullOrBlank()))
    }
    // Not keyed, so it is not recomputed when the supplied view changes; the effect below snaps it
    // to 1 in that case.
    var progress  by remember {
        mutableStateOf(
            if (retainInstance && !preCreatedWebView?.url.isNullOrBlank()) 1f else 0f,
        )
    }
    // Track WebView instance for back handling
    var webViewState by remember { mutableStateOf<WebView?>(preCreatedWebView) }

    // Re-runs whenever the supplied instance or the retain flag changes, and marks an
    // already-loaded retained page as finished.
    LaunchedEffect(preCreatedWebView, retainInstance) {
        if (retainInstance && !preCreatedWebView?.url.isNullOrBlank()) {
            isLoading = false
            progress = 1f
        }
    }

    // 等待 App 录音授权结果的 H5 权限请求，授权回调后再批准或拒绝。
    val pendingWebPermission = remember { mutableStateOf<android.webkit.PermissionRequest?>(null) }

    // Android 系统返回键：如果 WebView 有历史记录，回到上一页
    BackHandler(enabled = webViewState?.canGoBack() == true) {
        // Walks back through the WebView history; while the handler is disabled, the back press
        // goes to the next handler.
        webViewState?.goBack()
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory runs once per AndroidView instance. A supplied WebView may still be attached
        // to an earlier container, and adding a view that already has a parent throws, which is
        // why it is detached first.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory  = { context ->
                val wv = preCreatedWebView ?: WebView(context)

                // ✅ 必须从旧父容器移除
                if (wv.parent != null) {
                    (wv.parent as? ViewGroup)?.removeView(wv)
                }

                wv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )

                if (wv.tag == CONFIGURED_WEBVIEW_TAG) {
                    // 已配置的实例：仍需为本次组合重新绑定回调
                    wv.applyLightAppearance()
                }

                wv.settings.apply {
                    // JavaScript, DOM storage and database storage are turned on for the loaded
                    // pages.
                    javaScriptEnabled       = true
                    domStorageEnabled       = true
                    databaseEnabled         = true
                    // Compatibility mode lets the WebView decide which insecure subresources may
                    // load on a secure page.
                    mixedContentMode        = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    // A wide viewport together with overview mode lays pages out at their declared
                    // width and zooms out to fit the screen.
                    useWideViewPort         = true
                    loadWithOverviewMode    = true
                    // 允许缩放，但隐藏缩放控件
                    setSupportZoom(true)
                    builtInZoomControls     = false
                    displayZoomControls     = false
                    // LOAD_DEFAULT follows the HTTP cache headers.
                    cacheMode               = android.webkit.WebSettings.LOAD_DEFAULT
                    allowFileAccess         = true
                    allowContentAccess      = true
                    // 禁用多窗口
                    setSupportMultipleWindows(false)
                    // Because multiple windows are disabled, a window.open call is not given a new
                    // window.
                    javaScriptCanOpenWindowsAutomatically = true
                    defaultTextEncodingName = "UTF-8"
                }
                wv.applyLightAppearance()

                wv.isFocusable     = true
                wv.isFocusableInTouchMode = true

                if (enableTouchFocus) {
                    // When the finger goes down or up on an unfocused view, focus is pulled to the
                    // WebView so that page inputs can take keyboard focus.
                    wv.setOnTouchListener { view, event ->
                        if (event.action == android.view.MotionEvent.ACTION_DOWN ||
                            event.action == android.view.MotionEvent.ACTION_UP
                        ) {
                            if (!view.hasFocus()) view.requestFocusFromTouch()
                        }
                        // 返回 false：让 WebView 自己处理滚动、点击、长按等手势
                        false
                    }
                    // Gives the view initial focus without waiting for a touch.
                    wv.requestFocus(android.view.View.FOCUS_DOWN)
                } else {
                    // Clears any touch listener left on a reused instance by an earlier
                    // composition.
                    wv.setOnTouchListener(null)
                }

                if (enableImeInsets) {
                    // Replaces the view's default inset handling. Each inset pass returns the
                    // insets with the IME type set to none, while the other inset types pass
                    // through unchanged.
                    ViewCompat.setOnApplyWindowInsetsListener(wv) { view, insets ->
                        // 传给 WebView 的 insets 中清除 IME 部分
                        WindowInsetsCompat.Builder(insets)
                            .setInsets(
                                WindowInsetsCompat.Type.ime(),
                                androidx.core.graphics.Insets.NONE,
                            )
                            .build()
                    }
                    // Requests a fresh inset pass so the listener takes effect straight away.
                    ViewCompat.requestApplyInsets(wv)
                } else {
                    // Removes a listener left on a reused instance.
                    ViewCompat.setOnApplyWindowInsetsListener(wv, null)
                }

                if (jsBridge != null) wv.addJavascriptInterface(jsBridge, jsBridgeName)
                jsInterfaces.forEach { (name, iface) ->
                    wv.addJavascriptInterface(iface, name)
                }

                wv.webChromeClient = object : WebChromeClient() {
                    // Maps 0–100 onto 0–1 for the bar. For example, 45 gives 0.45 and still
                    // loading, while 100 gives 1.0 and marks loading as done.
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        progress  = newProgress / 100f
                        isLoading = newProgress < 100
                        super.onProgressChanged(view, newProgress)
                    }

                    override fun onJsAlert(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult?,
                    ): Boolean {
                        // 拦截 alert 弹出
                        android.util.Log.d("ComposeWebView", "Intercepted JS Alert: $message")
                        // Confirming resolves the page's alert call so its script continues;
                        // returning true tells the WebView that no dialog will be shown.
                        result?.confirm()
                        return true
                    }

                    // Requests from another origin are denied. Audio requests made while the app
                    // lacks RECORD_AUDIO are parked until the app's own permission prompt answers.
                    // Every other request is granted at once.
                    override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
                        request?.let { pr ->
                            // 只为 App 自己打开的页面所在源授权，其他源一律拒绝
                            val pageOrigin = android.net.Uri.parse(url).let { "${it.scheme}://${it.authority}" }
                            if (pr.origin?.let { "${it.scheme}://${it.authority}" } != pageOrigin) return pr.deny()
                            // 获取所需要的核心音频流权限
                            val targetResources = pr.resources
                            // Audio is the only resource that triggers the app-permission check;
                            // other resources skip it.
                            val isRequestingAudio = targetResources.any { it == android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                            if (isRequestingAudio) {
                                val hasAudioPerm = androidx.core.content.ContextCompat.checkSelfPermission(
                                    context, android.Manifest.permission.RECORD_AUDIO
                                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                                
                                if (!hasAudioPerm) {
                                    android.util.Log.w("ComposeWebView", "App 无录音权限，先说明用途再向系统申请")
                                    // Only one request is held at a time: an older pending request
                                    // is denied before the new one replaces it.
                                    pendingWebPermission.value?.deny()
                                    pendingWebPermission.value = request
                                    // The callback reads the request from state rather than from a
                                    // captured value, so it answers whichever request is pending
                                    // when the result arrives, then clears the slot.
                                    permissionRequester.request(android.Manifest.permission.RECORD_AUDIO) { granted ->
                                        val pending = pendingWebPermission.value
                                        pendingWebPermission.value = null
                                        if (pending != null) {
                                            // Grants every resource the pending request asked for,
                                            // not only audio.
                                            if (granted) pending.grant(pending.resources)
                                            else pending.deny()
                                        }
                                    }
                                    // Returns without answering; the request is resolved later
                                    // from the permission callback.
                                    return
                                }
                            }
                            // Reached when audio was not requested or the app already holds
                            // RECORD_AUDIO.
                            pr.grant(pr.resources)
                            android.util.Log.d("ComposeWebView", "已授权 H5 权限: ${targetResources.joinToString()}")
                        }
                    }
                }

                wv.webViewClient = object : WebViewClient() {
                    // Shows the bar at once; progress keeps its last value until the next progress
                    // callback.
                    override fun onPageStarted(view: WebView?, url: String?, icon: Bitmap?) {
                        super.onPageStarted(view, url, icon)
                        isLoading = true
                        url?.let { onPageStarted(it) }
                    }
                    // The callback receives the URL reported by the WebView, which can differ from
                    // the url parameter after a redirect.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        isLoading = false
                        url?.let { onPageFinished(it) }
                    }
                    // Only delegates to the base class; no state changes here.
                    override fun onReceivedError(
                        view: WebView?, request: WebResourceRequest?, error: WebResourceError?,
                    ) {
                        super.onReceivedError(view, request, error)
                    }
                    override fun onReceivedHttpError(
                        view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?,
                    ) {
                        super.onReceivedHttpError(view, request, errorResponse)
                        // The status code is logged, but the page is left as loaded.
                        android.util.Log.e("ComposeWebView", "HTTP error: ${errorResponse?.statusCode}")
                    }
                    // Cancelling stops the load for any certificate error, and no prompt is shown.
                    override fun onReceivedSslError(
                        view: WebView?, handler: SslErrorHandler?, error: SslError?,
                    ) {
                        android.util.Log.w("ComposeWebView", "SSL Error: $error")
                        handler?.cancel()
                    }

                    // ── 拦截支付宝支付 Deep Link，弹起支付宝APP ─────────────────────────
                    override fun shouldOverrideUrlLoading(
                        view: WebView?, request: WebResourceRequest?,
                    ): Boolean {
                        // A null request becomes an empty string, which matches neither scheme and
                        // falls through to false.
                        val url = request?.url?.toString() ?: ""
                        if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
                            return try {
                                val intent = android.content.Intent(
                                    android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(url),
                                ).apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) }
                                // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from
                                // a context that may not be an Activity.
                                context.startActivity(intent)
                                true   // 已处理，不让 WebView 继续加载
                            } catch (e: Exception) {
                                // Any failure to start the activity hands the URL back to the
                                // WebView to load itself.
                                false  // 支付宝未安装等异常，交回 WebView 处理
                            }
                        }
                        // Every other URL is loaded by the WebView as normal.
                        return false
                    }
                }

                // 只在首次初始化或未加载时才加载 URL
                if (url.isNotEmpty() && (preCreatedWebView == null || preCreatedWebView.url.isNullOrBlank())) {
                    // Avoids reloading a view that is already on this exact URL.
                    if (url != wv.url) {
                        wv.loadUrl(url)
                    }
                }
                wv.tag = CONFIGURED_WEBVIEW_TAG

                webViewState = wv
                onWebViewCreated(wv)
                wv
            },
            onRelease = { view ->
                // 从父容器移除；未要求保留实例时销毁 WebView。
                val parent = view.parent
                if (parent is ViewGroup) parent.removeView(view)
                if (!retainInstance) {
                    // A retained view is only detached here, so whoever holds it, for example
                    // through preCreatedWebView or onWebViewCreated, can attach it again.
                    view.destroy()
                }
            },
            update   = { wv ->
                // 仅当 url 真正发生变化时才重新加载，避免切换 Tab 时重置页面状态
                // retainInstance 且已有页面时保留当前文档，不重新加载。
                if (retainInstance) {
                    // Update runs on first layout and again whenever state it reads changes,
                    // including isLoading. For a retained view that has a URL, it resumes the
                    // view, restores the look, marks loading as done and returns before any
                    // reload, so url changes are not loaded in that case.
                    wv.onResume()
                    wv.applyLightAppearance()
                    if (!wv.url.isNullOrBlank()) {
                        if (isLoading) {
                            isLoading = false
                            progress = 1f
                        }
                        return@AndroidView
                    }
                }
                if (url.isNotEmpty() && wv.url != url && wv.originalUrl != url) {
                    wv.loadUrl(url)
                }
            },
        )

        // Simple loading progress bar at top
        if (isLoading) {
            // Drawn after the WebView inside a top-aligned Box, so it overlays the top edge of the
            // page.
            AppLinearProgressBar(
                progress = progress,
                modifier = Modifier.fillMaxWidth(),
                height = 2.dp,
                backgroundColor = Color(0xFFE8E8E8),
                progressColor = Color(0xFFFD6D03),
            )
        }
    }
}

/**
 * Marks instances this composable has configured; the factory checks it when a supplied view is
 * reused.
 */
private const val CONFIGURED_WEBVIEW_TAG = "compose_webview_configured"
