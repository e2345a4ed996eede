package com.fenvovel.mryq.api.friend

/**
 * 与对方的好友关系：stranger / requested / friend / blacklisted。
 */
object FriendRelationStatus {
    const val STRANGER = "stranger"
    const val REQUESTED = "requested"
    const val FRIEND = "friend"
    const val BLACKLISTED = "blacklisted"

    /**
     * Maps the server's spellings onto the four values above (case-insensitive); null, blank and
     * unknown values mean stranger.
     */
    fun normalize(raw: String?): String {
        return when (raw?.trim()?.lowercase()) {
            "friend", "friends", "accepted", "is_friend" -> FRIEND
            "requested", "pending", "sent", "applied" -> REQUESTED
            "blacklisted", "blacklist", "blocked" -> BLACKLISTED
            else -> STRANGER
        }
    }
}
