/*
 * One stored chat message as Gson parses it; every field may be null and payload keeps raw JSON of
 * any shape.
 */
package com.fenvovel.mryq.api.ai

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class AiChatHistoryMessage(
    val id: String? = null,
    val content: String? = null,
    val role: String? = null,
    @SerializedName(value = "timestamp", alternate = ["time", "send_time"])
    val timestamp: String? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val created_at: String? = null,
    val type: String? = null,
    val payload: JsonElement? = null
)
