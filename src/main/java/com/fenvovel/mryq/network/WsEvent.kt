package com.fenvovel.mryq.network

/**
 * 聊天 WebSocket 事件（WebSocketManager.events）。
 */
sealed class WsEvent {
    object Open : WsEvent()
    data class Message(val text: String) : WsEvent()
    data class Closed(val code: Int, val reason: String) : WsEvent()
    /**
     * The connection failed or dropped; the throwable may be null.
     */
    data class Failure(val t: Throwable?) : WsEvent()
}
