/*
 * Reply returned by sendMessage; every field may be null, suggestions included.
 */
package com.fenvovel.mryq.api.ai

data class AiChatSendMessageResponse(
    val message_id: String? = null,
    val reply: String? = null,
    val session_id: String? = null,
    val timestamp: String? = null,
    val suggestions: List<String>? = null
)
