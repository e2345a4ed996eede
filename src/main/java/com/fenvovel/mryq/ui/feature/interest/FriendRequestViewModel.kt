package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.api.friend.FriendRequestItem

/**
 * 将后端 FriendRequestItem 转换为前端 FriendRequestUiItem
 * 各字段优先取 primary（去空白），为空时取 fallback（去空白）
 */
private fun FriendRequestItem.toUiItem(isReceived: Boolean): FriendRequestUiItem? {
    val reqId = request_id?.trim().orEmpty().ifBlank { id?.trim().orEmpty() }
    if (reqId.isBlank()) return null
    // Received requests show the sender and sent ones the recipient; a blank side falls back to
    // the other, and uid may stay empty.
    val uid = if (isReceived) from_user_id?.trim().orEmpty().ifBlank { to_user_id?.trim().orEmpty() }
        else to_user_id?.trim().orEmpty().ifBlank { from_user_id?.trim().orEmpty() }
    val rawNick = if (isReceived) from_nickname?.trim().orEmpty().ifBlank { to_nickname?.trim().orEmpty() }
        else to_nickname?.trim().orEmpty().ifBlank { from_nickname?.trim().orEmpty() }
    val nick = if (rawNick.isBlank()) "趣友" else rawNick
    // Avatars fall back only on null, so a blank string is kept.
    val ava = if (isReceived) (from_avatar ?: to_avatar) else (to_avatar ?: from_avatar)
    val msg = message?.trim().orEmpty().ifBlank { null }
    val created = created_at ?: ""
    val st = status?.trim().takeUnless { it.isNullOrBlank() }
    return FriendRequestUiItem(reqId, uid, nick, ava, msg, created, st)
}
