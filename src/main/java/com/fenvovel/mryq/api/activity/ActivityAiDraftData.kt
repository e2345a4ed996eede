/*
 * Holds the AI draft reply: a require_id string plus the draft as untyped JSON.
 */
package com.fenvovel.mryq.api.activity

import com.google.gson.JsonObject

data class ActivityAiDraftData(
    val require_id: String? = null,
    val draft: JsonObject? = null
)
