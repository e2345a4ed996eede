/*
 * Holds the strings for a share card, including sharer, scene, reason, referral code and QR URL,
 * each defaulting to an empty string.
 */
package com.fenvovel.mryq.api.share

data class ShareCardPayload(
    val sharer_avatar: String = "",
    val sharer_nickname: String = "",
    val scene_title: String = "",
    val reason: String = "",
    val referral_code: String = "",
    val qr_url: String = ""
)
