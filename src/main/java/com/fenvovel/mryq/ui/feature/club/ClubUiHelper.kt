/*
 * Decides club ownership and member role labels by comparing trimmed user IDs and matching role
 * strings, lowercased, against English and Chinese values.
 */
package com.fenvovel.mryq.ui.feature.club

import com.fenvovel.mryq.auth.AuthStorage

internal fun isCurrentUserClubOwner(ownerId: String?): Boolean {
    val currentUserId = AuthStorage.getUserId()?.trim().orEmpty()
    val clubOwnerId = ownerId?.trim().orEmpty()
    // Both IDs must be non-blank, so a missing current user never matches a club with no owner ID.
    return currentUserId.isNotBlank() && clubOwnerId.isNotBlank() && currentUserId == clubOwnerId
}

internal fun clubMemberRoleLabel(role: String?, isOwner: Boolean): String = when {
    isOwner -> "群主"
    role.orEmpty().trim().lowercase() in setOf("admin", "管理员") -> "管理员"
    else -> "成员"
}

internal fun isClubOwnerRole(role: String?): Boolean =
    role.orEmpty().trim().lowercase() in setOf("owner", "群主")

internal fun isClubMemberOwner(
    memberUserId: String,
    memberRole: String?,
    clubOwnerId: String
): Boolean {
    val ownerId = clubOwnerId.trim()
    // The ID match is checked first; otherwise a role such as " Owner " trims and lowercases to
    // owner and returns true.
    if (ownerId.isNotBlank() && memberUserId.trim() == ownerId) return true
    return isClubOwnerRole(memberRole)
}
