package com.fenvovel.mryq.ui.feature.home

import android.util.Log
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.ApiEnvironment
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 首页实时卡片 WebSocket（ws(s)://<origin>/ai/api/v1/home/ws，与首页 AI 接口同源）。
 * The server pushes `{"type":"card","card":{...},"lead_text":...}`; each one that
 * HomeFeedCardParser accepts is emitted on [cards]. One socket at a time: connectIfNeeded does
 * nothing while a socket is open or opening, and a dropped socket is opened again on the next call.
 */
object HomeRealtimeCardSocket {
    private const val TAG = "HomeRealtimeCardSocket"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }

    private val _cards = MutableSharedFlow<HomeFeedCardItem>(extraBufferCapacity = 64)
    val cards: SharedFlow<HomeFeedCardItem> = _cards.asSharedFlow()

    @Volatile
    private var webSocket: WebSocket? = null

    /** http(s)://host:port → ws(s)://host:port/ai/api/v1/home/ws */
    internal fun socketUrl(origin: String = ApiEnvironment.currentOrigin()): String =
        origin.trimEnd('/').replaceFirst(Regex("^http"), "ws") + "/ai/api/v1/home/ws"

    fun connectIfNeeded() {
        val token = AuthStorage.getToken()
        if (token.isNullOrBlank()) return
        synchronized(this) {
            if (webSocket != null) return
            val request = runCatching {
                Request.Builder()
                    .url(socketUrl())
                    .header("Authorization", "Bearer $token")
                    .build()
            }.getOrElse {
                Log.w(TAG, "bad socket url: ${it.message}")
                return
            }
            webSocket = client.newWebSocket(request, Listener())
        }
    }

    fun disconnect() {
        synchronized(this) {
            webSocket?.close(1000, "bye")
            webSocket = null
        }
    }

    private class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            HomeFeedCardParser.parseRealtimeCardFromWs(text)?.let { _cards.tryEmit(it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropped(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "socket failed: ${t.message}")
            dropped(webSocket)
        }

        // Only the current socket is cleared, so a late event of a replaced one changes nothing.
        private fun dropped(ws: WebSocket) {
            synchronized(HomeRealtimeCardSocket) {
                if (webSocket === ws) webSocket = null
            }
        }
    }
}
