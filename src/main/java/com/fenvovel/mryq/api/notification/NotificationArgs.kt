@file:JvmName("NotificationArgs")

package com.fenvovel.mryq.api.notification

import com.fenvovel.mryq.api.content.FeedItemData
import com.google.gson.JsonObject

// Plain-argument forms of the extensions in NotificationModels.kt, as the interaction screens call
// them (resolveActorNickname(item), resolvePostThumbnail(data), …). Kept in their own file so the
// JVM names of the two forms do not clash.

fun resolveActorNickname(item: NotificationItem): String? = item.resolveActorNickname()

fun resolveActorAvatar(item: NotificationItem): String? = item.resolveActorAvatar()

fun buildInteractionMomentFeed(item: NotificationItem, contentId: String): FeedItemData? =
    item.buildInteractionMomentFeed(contentId)

fun resolvePostThumbnail(data: JsonObject?): String? = data.resolvePostThumbnail()

fun resolveNotificationContentType(data: JsonObject?): String? = data.resolveNotificationContentType()

fun resolveNotificationContentId(data: JsonObject?): String? = data.resolveNotificationContentId()
