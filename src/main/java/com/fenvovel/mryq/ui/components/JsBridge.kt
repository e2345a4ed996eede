/*
 * Sends native messages into the H5 page of a WebView: each message is a type/data/args JSON
 * object, escaped into a script that calls window.toH5, optionally retried while the page lacks
 * that function. The user-info, overlay-reset and leave helpers build on postToH5.
 */
package com.fenvovel.mryq.ui.components

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.fenvovel.mryq.auth.AuthStorage
import org.json.JSONObject

/**
 * Starts from the stored user info JSON, or an empty object if none is stored or it fails to
 * parse, then sets token, refreshToken and user_id, with empty strings for missing values so the
 * keys are always present.
 */
fun buildH5UserInfoPayload(): JSONObject {
    val payload = try {
        JSONObject(AuthStorage.userInfo ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }

    payload.put("token", AuthStorage.token ?: "")
    payload.put("refreshToken", AuthStorage.refreshToken ?: "")
    payload.put("user_id", AuthStorage.userId ?: "")
    return payload
}

/**
 * The default of three retries allows up to four attempts, 300 ms apart.
 */
fun WebView.postUserInfoToH5(retryCount: Int = 3, onResult: ((String?) -> Unit)? = null) {
    postToH5(
        type = "userinfo",
        data = buildH5UserInfoPayload(),
        retryCount = retryCount,
        onResult = onResult
    )
}

fun WebView.postToH5(
    type: String,
    data: Any? = null,
    args: Any? = null,
    retryCount: Int = 0,
    onResult: ((String?) -> Unit)? = null
) {
    val message = JSONObject().apply {
        put("type", type)
        put("data", data ?: JSONObject())
        put("args", args ?: JSONObject())
    }.toString()
    // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
    // this keeps the JSON intact inside the single-quoted script string, e.g. it's becomes it\'s.
    val escaped = message
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "")
    val script = "javascript:(function(){try{if(typeof window.toH5==='function'){window.toH5('$escaped');return 'sent'}return 'no_toH5'}catch(e){return 'error:'+String(e)}})()"
    // WebView script calls belong on the main thread, so each attempt and retry is posted here.
    val mainHandler = Handler(Looper.getMainLooper())

    fun execute(attempt: Int) {
        mainHandler.post {
            evaluateJavascript(script) { callbackResult ->
                val shouldRetry =
                    (callbackResult == null || callbackResult.contains("no_toH5") || callbackResult.contains("error")) &&
                        attempt < retryCount
                // The callback value is JSON-encoded, e.g. "sent" in quotes, hence contains(); a
                // null result, missing toH5 or error is retried while attempts remain, otherwise
                // the raw result goes to onResult.
                if (shouldRetry) {
                    mainHandler.postDelayed({ execute(attempt + 1) }, 300)
                } else {
                    onResult?.invoke(callbackResult)
                }
            }
        }
    }

    execute(attempt = 0)
}

fun WebView.resetH5HomeVisualDim() {
    post {
        this.applyLightAppearance()
        val resetLegacyOverlay = """
            (function() {
                try {
                    if (window.Android && window.Android.onKeyboardHide) {
                        window.Android.onKeyboardHide();
                    }
                    window.dispatchEvent(new CustomEvent('keyboardStateChange', {
                        detail: { isOpen: false, height: 0 }
                    }));
                    var html = document.documentElement;
                    var body = document.body;
                    if (html) {
                        html.style.filter = '';
                        html.style.opacity = '';
                        html.style.overflow = '';
                    }
                    if (body) {
                        body.style.filter = '';
                        body.style.opacity = '';
                        body.style.overflow = '';
                        body.style.pointerEvents = '';
                    }
                } catch (e) {}
            })();
        """.trimIndent()
        evaluateJavascript(resetLegacyOverlay, null)
    }
}

fun WebView.resetH5HomeOverlayState() {
    resetH5HomeVisualDim()
    val legacyResetActions = listOf("long_press_end", "cancel", "close")
    legacyResetActions.forEach { action ->
        postToH5(
            type = "chat-input-drawer",
            data = JSONObject().put("action", action),
            retryCount = 0
        )
    }
}

/**
 * One retry lets the message reach a page that defines toH5 within 300 ms.
 */
fun WebView.notifyHomeH5Leave() {
    postToH5(type = "home-leave", retryCount = 1)
}
