package com.fenvovel.mryq.network

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * 聊天 WebSocket 连接（ws(s)://<host>/api/v1/ws/connect）。
 * One connection at a time: connect() replaces the previous socket. Events of a replaced or
 * disconnected socket are dropped, so a deliberate disconnect never reports Closed to the
 * collectors (which would start a reconnect). Heartbeat and reconnect are left to the caller.
 */
object WebSocketManager {
    private const val TAG = "WebSocketManager"

    // Read timeout 0: the socket stays open while idle; the caller's ping keeps it alive.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private val _events = MutableSharedFlow<WebSocketEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<WebSocketEvent> = _events.asSharedFlow()

    @Volatile
    private var webSocket: WebSocket? = null

    /**
     * Opens a socket to url; a non-blank token goes in the Authorization header as "Bearer <token>".
     */
    fun connect(url: String, token: String?) {
        val request = Request.Builder()
            .url(url)
            .apply {
                if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
            }
            .build()
        synchronized(this) {
            webSocket?.close(1000, "reconnect")
            webSocket = null
            Log.d(TAG, "connect: $url")
            webSocket = client.newWebSocket(request, Listener())
        }
    }

    fun disconnect() {
        synchronized(this) {
            webSocket?.close(1000, "bye")
            webSocket = null
        }
    }

    /**
     * false when there is no socket or the message could not be queued.
     */
    fun send(text: String): Boolean = webSocket?.send(text) ?: false

    fun sendMessage(text: String): Boolean = send(text)

    private class Listener : WebSocketListener() {
        // Taken under the lock, so an event cannot arrive before connect() has stored its socket.
        private fun isCurrent(ws: WebSocket): Boolean = synchronized(WebSocketManager) { webSocket === ws }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (isCurrent(webSocket)) _events.tryEmit(WebSocketEvent.Connected)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (isCurrent(webSocket)) _events.tryEmit(WebSocketEvent.MessageReceived(text))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (isCurrent(webSocket)) _events.tryEmit(WebSocketEvent.ByteMessageReceived(bytes))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!isCurrent(webSocket)) return
            clearIfCurrent(webSocket)
            _events.tryEmit(WebSocketEvent.Closed(code, reason))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isCurrent(webSocket)) return
            Log.e(TAG, "failure: ${t.message}")
            clearIfCurrent(webSocket)
            _events.tryEmit(WebSocketEvent.Error(t))
        }

        private fun clearIfCurrent(ws: WebSocket) {
            synchronized(WebSocketManager) {
                if (WebSocketManager.webSocket === ws) WebSocketManager.webSocket = null
            }
        }
    }
}
