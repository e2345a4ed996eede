/*
 * Holds one blacklist entry whose blocked user's id, nickname and avatar can arrive under several
 * field names, and resolves each one by taking the first non-blank trimmed value.
 */
package com.fenvovel.mryq.api.user

data class BlacklistUserItem(
    val id: String? = null,
    val user_id: String? = null,
    val blocked_user_id: String? = null,
    val blocked_user_nickname: String? = null,
    val blocked_user_avatar: String? = null,
    val reason: String? = null,
    val blocked_at: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val user: BlacklistUserProfile? = null
) {
    /**
     * Prefers blocked_user_id, then user_id, then the nested user's user_id, and returns an empty
     * string when all are null or blank.
     */
    fun resolvedUserId(): String {
        return blocked_user_id?.trim().orEmpty()
            .ifBlank { user_id?.trim().orEmpty() }
            .ifBlank { user?.user_id?.trim().orEmpty() }
    }

    /**
     * Uses the same fallback order as resolvedUserId, but ends with a fixed default nickname
     * instead of an empty result.
     */
    fun resolvedNickname(): String {
        return blocked_user_nickname?.trim().orEmpty()
            .ifBlank { nickname?.trim().orEmpty() }
            .ifBlank { user?.nickname?.trim().orEmpty() }
            .ifBlank { "趣友" }
    }

    /**
     * Returns null rather than an empty string when nothing is set; for example, a
     * blocked_user_avatar of "  " falls through to avatar.
     */
    fun resolvedAvatar(): String? {
        return blocked_user_avatar?.trim()?.takeIf { it.isNotBlank() }
            ?: avatar?.trim()?.takeIf { it.isNotBlank() }
            ?: user?.avatar?.trim()?.takeIf { it.isNotBlank() }
    }
}
