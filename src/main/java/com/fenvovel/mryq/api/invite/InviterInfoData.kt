/*
 * Inviter profile that Gson can read under snake_case, camelCase or shorter field names; every
 * field is nullable and defaults to null.
 */
package com.fenvovel.mryq.api.invite

import com.google.gson.annotations.SerializedName

/**
 * 邀请人公开信息。
 */
data class InviterInfoData(
    @SerializedName(value = "user_id", alternate = ["userId", "id"]) val user_id: String? = null,
    @SerializedName(value = "nickname", alternate = ["nick_name", "name"]) val nickname: String? = null,
    val avatar: String? = null,
    @SerializedName(value = "invite_code", alternate = ["inviteCode"]) val invite_code: String? = null,
) {
    /**
     * Trims the nickname and falls back to "推广员" when it is null or ends up empty, so "  " gives
     * the fallback while " Ann " gives "Ann".
     */
    fun displayName(): String {
        return nickname
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { it.isNotBlank() }
            ?: "推广员"
    }
}
