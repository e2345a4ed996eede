/*
 * One page of session history; every field may be null.
 */
package com.fenvovel.mryq.api.ai

data class AiChatHistoryResponse(
    val has_more: Boolean? = null,
    val messages: List<AiChatHistoryMessage>? = null,
    val session_id: String? = null,
    val total: Int? = null
)
