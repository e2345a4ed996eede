/*
 * Holds one blacklisted user's id, nickname and optional avatar.
 */
package com.fenvovel.mryq.ui.feature.profile

data class BlacklistItem(
    val userId: String,
    val nickname: String,
    val avatar: String?,
)
