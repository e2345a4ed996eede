/*
 * Reacts to WebSocket events for the group chat: on connect it marks the state connected, starts
 * the heartbeat, cancels any pending reconnect and reloads messages, while errors and closes
 * schedule a reconnect.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.network.WebSocketEvent
import kotlinx.coroutines.launch

private fun GroupChatViewModel.handleWsEvent(event: WebSocketEvent) {
    when (event) {
        is WebSocketEvent.Connected -> {
            _uiState.value = _uiState.value.copy(connected = true)
            startHeartbeat()
            reconnectJob?.cancel()
            // 连接恢复时重新拉取会话消息
            val cid = _uiState.value.conversationId
            // Reload only once a conversation id is known.
            if (!cid.isNullOrBlank()) {
                viewModelScope.launch { loadMessages(cid) }
            }
        }

        is WebSocketEvent.MessageReceived -> handleWsText(event.text)

        is WebSocketEvent.Error, is WebSocketEvent.Closed -> {
            scheduleReconnect()
        }

        else -> Unit
    }
}
