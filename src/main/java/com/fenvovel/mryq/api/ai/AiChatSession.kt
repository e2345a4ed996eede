package com.fenvovel.mryq.api.ai

/**
 * AI 对话会话，字段均可为空。
 */
data class AiChatSession(
    val id: String? = null,
    val session_id: String? = null,
    val channel: String? = null,
    val context_summary: String? = null,
    val summary: String? = null,
    val last_message: String? = null,
    val created_at: String? = null,
    val last_active_at: String? = null,
    val started_at: String? = null,
    val status: String? = null,
    val message_count: Int? = null
)
