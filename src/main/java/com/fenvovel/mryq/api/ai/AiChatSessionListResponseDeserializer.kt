/*
 * Gson hook for AiChatSessionListResponse, picked by its JsonAdapter annotation. Each session
 * element is handed back to the context, so AiChatSession keeps ordinary Gson mapping.
 */
package com.fenvovel.mryq.api.ai

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

// Accepts either a bare array of sessions or an object with "sessions" and "total".
class AiChatSessionListResponseDeserializer : JsonDeserializer<AiChatSessionListResponse> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): AiChatSessionListResponse {
        return when {
            // JSON null yields a response with both fields null, not an empty list.
            json.isJsonNull -> AiChatSessionListResponse()
            json.isJsonArray -> {
                val sessions = context.deserialize<Array<AiChatSession>>(json, Array<AiChatSession>::class.java)?.toList().orEmpty()
                // A bare array carries no count, so total is its length: three sessions give total
                // 3.
                AiChatSessionListResponse(sessions = sessions, total = sessions.size)
            }
            json.isJsonObject -> {
                val obj = json.asJsonObject
                val sessionsElement = obj.get("sessions")
                // A missing or non-array sessions field becomes an empty list instead of failing.
                val sessions = if (sessionsElement != null && sessionsElement.isJsonArray) {
                    context.deserialize<Array<AiChatSession>>(sessionsElement, Array<AiChatSession>::class.java)?.toList().orEmpty()
                } else {
                    emptyList()
                }
                // Total stays null when it is absent, JSON null, an array or an object, and it is
                // not derived from the list here.
                val total = obj.get("total")?.takeIf { it.isJsonPrimitive }?.asInt
                AiChatSessionListResponse(sessions = sessions, total = total)
            }
            else -> AiChatSessionListResponse()
        }
    }
}
