/*
 * Holds the display values for one friend comment row: author, avatar drawable id, time text and
 * body.
 */
package com.fenvovel.mryq.ui.components

data class FriendComment(
    val author: String,
    val avatarResId: Int,
    val time: String,
    val content: String
)
