/*
 * Holds one group's summary and its owner's display fields, plus an isOwner flag.
 */
package com.fenvovel.mryq.ui.feature.message

data class GroupItem(
    val groupId: String,
    val name: String,
    val avatarUrl: String?,
    val memberCount: Int,
    val ownerId: String?,
    val ownerNickname: String,
    val ownerAvatarUrl: String?,
    val isOwner: Boolean
)
