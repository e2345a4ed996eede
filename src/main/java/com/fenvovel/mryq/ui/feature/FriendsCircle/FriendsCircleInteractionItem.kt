/*
 * Carries one interaction entry of the kind given by type, with who acted, an action label and a
 * time.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.FeedItemData

data class FriendsCircleInteractionItem(
    val id: String,
    val nickname: String,
    val avatar: String?,
    val type: FriendsCircleInteractionType,
    val actionLabel: String,
    val content: String? = null,
    val time: String,
    val postThumbnail: String? = null,
    val contentId: String? = null,
    val contentType: String? = null,
    val commentId: String? = null,
    val videoUrl: String? = null,
    val momentFeedPreview: FeedItemData? = null
)
