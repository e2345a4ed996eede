/*
 * Holds the display fields of one new-friend entry as an immutable value that is compared on all
 * of its fields.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

data class FriendsCircleNewFriendItem(
    val id: String,
    val nickname: String,
    val avatar: String?,
    val sourceTag: String,
    val time: String,
    val isMutual: Boolean,
)
