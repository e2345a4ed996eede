/*
 * Converts a raw notification into a list item, returning null for types that are not likes,
 * comments or replies. The type is resolved first, and then actor, thumbnail, snippet, target and
 * action label are gathered into a FriendsCircleInteractionItem.
 */
@file:JvmName("InteractionNotificationListViewModelKt")

package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.api.notification.NotificationItem
import com.fenvovel.mryq.api.notification.buildInteractionMomentFeed
import com.fenvovel.mryq.api.notification.resolveActorAvatar
import com.fenvovel.mryq.api.notification.resolveActorNickname
import com.fenvovel.mryq.api.notification.resolveInteractionActionLabel
import com.fenvovel.mryq.api.notification.resolveNotificationContentType
import com.fenvovel.mryq.api.notification.resolvePostThumbnail
import com.fenvovel.mryq.ui.feature.FriendsCircle.FriendsCircleInteractionItem
import com.fenvovel.mryq.ui.feature.FriendsCircle.FriendsCircleInteractionType
import com.fenvovel.mryq.ui.feature.FriendsCircle.resolveInteractionTarget

fun NotificationItem.toInteractionItem(
    forcedType: String? = null
): FriendsCircleInteractionItem? {
    // Normalizing the type lets " Like_Received " match "like_received"; a null type becomes empty
    // and, with no forcedType, matches nothing.
    val normalizedType = type.orEmpty().lowercase().trim()
    // Unsupported notification types are dropped
    val interactionType = when {
        // Branch order decides the type: a forcedType of "like_received" wins over any raw type,
        // and "like" is tested before "comment", so "comment_like" becomes LIKE.
        forcedType == "like_received" || normalizedType == "like_received" -> FriendsCircleInteractionType.LIKE
        normalizedType.contains("like") -> FriendsCircleInteractionType.LIKE
        forcedType == "comment_received" || normalizedType == "comment_received" || normalizedType.contains("comment") -> FriendsCircleInteractionType.COMMENT
        // Reached only when neither like nor comment matched, so "reply_comment" is classified as
        // COMMENT.
        normalizedType.contains("reply") -> FriendsCircleInteractionType.REPLY
        else -> return null
    }

    val actorName = resolveActorNickname(this).orEmpty()
    val actorAvatar = resolveActorAvatar(this)
    val thumbnail = resolvePostThumbnail(data)
    // Likes carry no text; comments and replies keep content unless it is null or blank.
    val snippet = when (interactionType) {
        FriendsCircleInteractionType.LIKE -> null
        else -> content.takeIf { !it.isNullOrBlank() }
    }
    val target = resolveInteractionTarget()
    val actionLabel = resolveInteractionActionLabel(
        interactionType = interactionType.name.lowercase(),
        contentType = target?.contentType ?: resolveNotificationContentType(data),
        relatedType = related_type,
        title = title,
        content = content
    )

    return FriendsCircleInteractionItem(
        id = id?.takeIf { it.isNotBlank() } ?: "${normalizedType}_${created_at.orEmpty()}",
        nickname = actorName,
        avatar = actorAvatar,
        type = interactionType,
        actionLabel = actionLabel,
        content = snippet,
        time = created_at.orEmpty(),
        postThumbnail = thumbnail,
        contentId = target?.contentId,
        contentType = target?.contentType,
        commentId = target?.commentId,
        videoUrl = target?.videoUrl,
        momentFeedPreview = target?.contentId?.let { buildInteractionMomentFeed(this, it) }
    )
}
