/*
 * Exposes methods that page JavaScript can call through a WebView. Each call is turned into a
 * JsMessage with a type string and handed to onMessageReceived. Every method posts that callback
 * to the main looper, so the receiver runs on the UI thread rather than on the thread the WebView
 * uses for bridge calls. postMessage parses a JSON object; the other methods wrap their single
 * argument with a fixed type.
 */
package com.fenvovel.mryq.ui.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.tencent.mm.opensdk.utils.Log
import org.json.JSONObject

// WebView与Native交互的桥梁
// 处理来自JavaScript的消息并传递给Native层
class WebAppInterface(
    private val context: Context,
    private val onMessageReceived: (JsMessage) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var keyboardCallback: ((Int) -> Unit)? = null

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            // Missing keys do not throw, because optString substitutes its default. Malformed JSON
            // throws here; it is only logged, and no message is delivered.
            val obj = JSONObject(json)
            val type = obj.optString("type")
            val data = obj.optString("data")
            val args = obj.optString("args")

            val jsMessage = JsMessage(type, data, args)
            mainHandler.post {
                onMessageReceived(jsMessage)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Error parsing JS message: $json")
        }
    }

    @JavascriptInterface
    fun navigateTo(route: String) {
        mainHandler.post {
            onMessageReceived(JsMessage(type = "navigate", data = route))
        }
    }

    /**
     * 发送消息，类型为 "message"
     * - data: 消息文本
     *
     * 注意：此接口不阻塞，返回后 JS 可继续执行。
     */
    @JavascriptInterface
    fun sendMessage(data: String) {
        // 分发到主线程，由 onMessageReceived 统一处理
        mainHandler.post {
            onMessageReceived(JsMessage(type = "message", data = data))
        }
    }

    /**
     * 发送原生消息，类型为 "nativeMessage"
     * - data: 消息文本
     *
     * 注意：此接口不阻塞，返回后 JS 可继续执行。
     */
    @JavascriptInterface
    fun sendNativeMessage(data: String) {
        // 分发到主线程，由 onMessageReceived 统一处理
        mainHandler.post {
            onMessageReceived(JsMessage(type = "nativeMessage", data = data))
        }
    }

    /**
     * 设置键盘回调（供 JavaScript 调用）
     */
    @JavascriptInterface
    fun setKeyboardCallback(callback: String) {
        // 分发到主线程，由 onMessageReceived 统一处理
        mainHandler.post {
            // The callback string is forwarded as message data for the receiver to handle.
            onMessageReceived(JsMessage(type = "keyboardCallback", data = callback))
        }
    }
}
