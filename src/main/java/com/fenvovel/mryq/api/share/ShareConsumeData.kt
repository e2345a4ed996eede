/*
 * Data returned when a share slug is consumed: the sharer, the scene and its texts, a referral
 * code, and a target type and id, all defaulting to empty strings.
 */
package com.fenvovel.mryq.api.share

data class ShareConsumeData(
    val scene: String = "",
    val sharer_nickname: String = "",
    val sharer_avatar: String = "",
    val visit_text: String = "",
    val referral_code: String = "",
    val target_type: String = "",
    val target_id: String = "",
    val reason: String = ""
)
