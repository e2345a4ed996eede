/*
 * Addresses content by id and type, with optional comment and video.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

data class InteractionContentTarget(
    val contentId: String,
    val contentType: String,
    val commentId: String? = null,
    val videoUrl: String? = null
)
