/*
 * Chat session list and total, built by the deserializer named in JsonAdapter.
 */
package com.fenvovel.mryq.api.ai

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(AiChatSessionListResponseDeserializer::class)
data class AiChatSessionListResponse(
    val sessions: List<AiChatSession>? = null,
    val total: Int? = null,
)
