package com.fenvovel.mryq.api.share

/**
 * Only scene is required; other fields default to empty strings, and from_client and channel default to app.
 */
data class ShareCreateRequest(
    val scene: String,
    val target_type: String = "",
    val target_id: String = "",
    val referral_code: String = "",
    val reason: String = "",
    val from_client: String = "app",
    val channel: String = "app"
)
