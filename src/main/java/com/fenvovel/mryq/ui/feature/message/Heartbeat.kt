/*
 * Pings the socket every 30 seconds until its coroutine is cancelled at delay.
 */
package com.fenvovel.mryq.ui.feature.message

import com.fenvovel.mryq.network.WebSocketManager
import kotlinx.coroutines.delay

private suspend fun GroupChatViewModel.heartbeat() {
    while (true) {
        WebSocketManager.sendMessage("""{"type":"ping"}""")
        delay(30_000L)
    }
}
