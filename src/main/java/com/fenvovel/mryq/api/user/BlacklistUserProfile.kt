/*
 * Nested fallback source for the resolved id, nickname and avatar in BlacklistUserItem.
 */
package com.fenvovel.mryq.api.user

data class BlacklistUserProfile(
    val user_id: String? = null,
    val nickname: String? = null,
    val avatar: String? = null
)
