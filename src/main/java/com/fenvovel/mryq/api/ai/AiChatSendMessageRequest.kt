/*
 * Body for sendMessage; session_id may be null, message may not.
 */
package com.fenvovel.mryq.api.ai

data class AiChatSendMessageRequest(
    val message: String,
    val session_id: String? = null
)
