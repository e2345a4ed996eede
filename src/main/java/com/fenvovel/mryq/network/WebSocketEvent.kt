/*
 * Sealed set of WebSocket connection events: open, text or binary frames, close with code and
 * reason, and failure.
 */
package com.fenvovel.mryq.network

import okio.ByteString

sealed class WebSocketEvent {
    object Connected : WebSocketEvent()
    data class MessageReceived(val text: String) : WebSocketEvent()
    data class ByteMessageReceived(val bytes: ByteString) : WebSocketEvent()
    data class Closed(val code: Int, val reason: String) : WebSocketEvent()
    data class Error(val t: Throwable?) : WebSocketEvent()
}
