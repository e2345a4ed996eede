/*
 * Data for one group member: id, display name, optional avatar URL and owner flag.
 */
package com.fenvovel.mryq.ui.feature.message

data class MemberItem(
    val userId: String,
    val name: String,
    val avatarUrl: String?,
    val isOwner: Boolean
)
