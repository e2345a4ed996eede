/*
 * Request body for generateActivityAiDraft: a required description and an optional require_id.
 */
package com.fenvovel.mryq.api.activity

data class ActivityAiDraftRequest(
    val des: String,
    val require_id: String? = null
)
