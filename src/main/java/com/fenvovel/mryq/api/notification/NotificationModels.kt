/*
 * Pulls display data out of loosely shaped notification JSON by trying several spellings of each
 * key in priority order. notificationString and nestedObject do the raw lookups, and the resolvers
 * for actor, avatar, images, content id and type are built on them. Those resolvers fall back from
 * nested user or topic objects to flat keys, and last to the notification title.
 * parseActorFromTitle splits text of the form "name + action phrase", which feeds both actor
 * resolution and the action labels. buildInteractionMomentFeed combines these lookups into a
 * FeedItemData, but only for moment-like target types.
 */
package com.fenvovel.mryq.api.notification

import com.google.gson.JsonObject
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.FeedUser

/**
 * Target types accepted by buildInteractionMomentFeed; matching is case-sensitive, and only the
 * related_type fallback is lowercased before the check.
 */
private val MOMENT_NOTIFICATION_TARGET_TYPES = setOf(
    "topic",
    "moment",
    "dynamic",
    "moments",
)

/**
 * Titles that carry no actor, so the title fallbacks skip them.
 */
private val GENERIC_NOTIFICATION_TITLES = setOf(
    "收到动态",
    "收到",
    "新消息",
    "互动消息",
    "系统通知",
)

/**
 * Some entries are endings of others (赞了你的动态 ends 点赞了你的动态), which is why parseActorFromTitle keeps
 * the longest match.
 */
private val TITLE_ACTION_SUFFIXES: List<String> = listOf(
    "评论了你的话题",
    "赞了你的话题",
    "评论了你的动态",
    "赞了你的动态",
    "点赞了你的话题",
    "点赞了你的动态",
    "评论了你的活动",
    "赞了你的活动",
    "点赞了你的活动",
    "评论了你的作品",
    "点赞了你的作品",
    "赞了你的作品",
    "回复了你的评论",
)

/**
 * Returns the trimmed value of the first key holding a non-blank primitive; objects, arrays, JSON
 * null and blank strings are skipped. Numbers come back as text, e.g. {"a":" ","b":5} with keys a,
 * b gives "5". A null receiver or no match gives null.
 */
fun JsonObject?.notificationString(vararg keys: String): String? {
    if (this == null) return null
    for (key in keys) {
        val element = this.get(key) ?: continue
        if (!element.isJsonPrimitive || element.isJsonNull) continue
        val value = element.asString.trim()
        if (value.isNotBlank()) return value
    }
    return null
}

/**
 * First key whose value is a JSON object wins; values of any other kind are skipped.
 */
private fun JsonObject?.nestedObject(vararg keys: String): JsonObject? {
    if (this == null) return null
    for (key in keys) {
        val el = this.get(key) ?: continue
        if (el.isJsonObject) return el.asJsonObject
    }
    return null
}

/**
 * Null, blank, listed titles, and any trimmed title starting with 收到 that is at most 6 characters
 * long all count as generic.
 */
fun String?.isGenericNotificationTitle(): Boolean {
    val normalized = this?.trim().orEmpty()
    if (normalized.isBlank()) return true
    if (normalized in GENERIC_NOTIFICATION_TITLES) return true
    return normalized.startsWith("收到") && normalized.length <= 6
}

/**
 * Parses actor name from interaction copy, e.g. "用户名 评论了你的动态" -> user + suffix.
 */
fun parseActorFromTitle(title: String?): Pair<String, String>? {
    val text = title?.trim().orEmpty()
    if (text.isBlank() || text.isGenericNotificationTitle()) return null
    // Longest match wins so "点赞了…" is not cut down to "赞了…".
    val suffix = TITLE_ACTION_SUFFIXES.filter { text.endsWith(it) }.maxByOrNull { it.length } ?: return null
    // For example, "abc 点赞了你的动态" matches two suffixes, the longer one is removed, and the actor is
    // "abc"; text that is only a suffix gives null.
    val actor = text.removeSuffix(suffix).trim()
    if (actor.isBlank()) return null
    return actor to suffix
}

/**
 * Priority: actor parsed from content, then explicit liker/commenter name fields, then actor
 * parsed from title, then the payload resolver, which may return the whole title.
 */
fun NotificationItem.resolveActorNickname(): String? {
    parseActorFromTitle(content)?.let { return it.first }
    val fromPayload = data.notificationString(
        "liker_name",
        "likerName",
        "commenter_name",
        "commenterName",
    )
    if (!fromPayload.isNullOrBlank()) return fromPayload

    parseActorFromTitle(title)?.let { return it.first }
    return data.resolveActorNickname(title)
}

fun NotificationItem.resolveActorAvatar(): String? =
    data.resolveActorAvatar()

/**
 * Uses only the first topic-like nested object: its first non-blank image string, otherwise a
 * cover-style field.
 */
private fun JsonObject?.firstImageFromTopic(): String? {
    val topic = this.nestedObject("topicTW", "topic_tw", "topic", "moment") ?: return null
    val images = topic.getAsJsonArray("images")
    if (images != null) {
        for (el in images) {
            if (el.isJsonPrimitive && !el.isJsonNull) {
                val url = el.asString.trim()
                if (url.isNotBlank()) return url
            }
        }
    }
    return topic.notificationString(
        "cover",
        "cover_url",
        "coverUrl",
        "image",
        "thumbnail",
    )
}

/** Builds a moment feed item from an interaction notification payload. */
fun NotificationItem.buildInteractionMomentFeed(contentId: String): FeedItemData? {
    val payload = data ?: return null
    // The payload's own type wins; related_type is used only when that is missing or blank.
    val targetType = payload.resolveNotificationContentType()
        .orEmpty()
        .ifBlank {
            related_type?.trim()?.lowercase().orEmpty()
        }
    if (targetType !in MOMENT_NOTIFICATION_TARGET_TYPES) return null

    val images = payload.resolvePostImages()
    val author = payload.nestedObject("authorInfo", "author", "user")
    val authorUser = author?.let {
        FeedUser(
            user_id = it.notificationString("user_id", "userId", "id"),
            nickname = it.notificationString("nickname", "user_name", "userName", "name"),
            avatar = it.notificationString("avatar", "user_avatar", "userAvatar", "avatar_url"),
        )
    }

    // The title stands in for the body only when it is non-blank and not generic.
    val body = payload.notificationString("content", "text", "description")
        ?: title?.trim()?.takeIf { it.isNotBlank() && !it.isGenericNotificationTitle() }
    return FeedItemData(
        id = contentId,
        title = payload.notificationString("title") ?: title,
        content = body,
        images = images.ifEmpty { null },
        cover = images.firstOrNull() ?: payload.resolvePostThumbnail(),
        video_url = payload.notificationString("video_url", "videoUrl", "url"),
        type = "moment",
        status = "published",
        created_at = payload.notificationString("created_at", "createdAt") ?: created_at,
        user = authorUser,
        user_id = authorUser?.user_id,
        nickname = authorUser?.nickname,
        avatar = authorUser?.avatar,
    )
}

/**
 * Priority: liker name, nickname from the first nested user-like object, flat name fields, then
 * fallbackTitle returned whole (not parsed) if it is not generic.
 */
fun JsonObject?.resolveActorNickname(fallbackTitle: String?): String? {
    this.notificationString("liker_name", "likerName")?.let { return it }

    val nested = this.nestedObject(
        "from_user",
        "fromUser",
        "actor",
        "sender",
        "operator",
        "user",
        "User",
    )
    nested.notificationString("nickname", "user_name", "userName")?.let { return it }

    val direct = this.notificationString(
        "actor_nickname",
        "actorNickname",
        "from_nickname",
        "fromNickname",
        "user_nickname",
        "userNickname",
        "user_name",
        "userName",
        "sender_name",
        "senderName",
        "nickname",
    )
    if (!direct.isNullOrBlank()) return direct

    if (!fallbackTitle.isNullOrBlank() && !fallbackTitle.isGenericNotificationTitle()) {
        return fallbackTitle
    }
    return null
}

/**
 * Same layering as the nickname lookup: liker avatar, then the nested user's avatar, then flat
 * avatar keys in the listed order.
 */
fun JsonObject?.resolveActorAvatar(): String? {
    val direct = this.notificationString("liker_avatar", "likerAvatar")
    if (!direct.isNullOrBlank()) return direct

    val nested = this.nestedObject(
        "from_user",
        "fromUser",
        "actor",
        "sender",
        "operator",
        "user",
        "User",
    )
    nested?.resolveUserAvatar()?.let { return it }

    return this.notificationString(
        "actor_avatar",
        "actorAvatar",
        "from_avatar",
        "fromAvatar",
        "user_avatar",
        "userAvatar",
        "sender_avatar",
        "senderAvatar",
        "avatar_url",
        "avatarUrl",
        "head_img",
        "headimg",
        "portrait",
        "face",
        "avatar",
    )
}

private fun JsonObject?.resolveUserAvatar(): String? =
    this.notificationString("avatar", "avatar_url", "avatarUrl", "head_img", "headimg")

/** All post image URLs from topic/moment payload. */
fun JsonObject?.resolvePostImages(): List<String> {
    val result = mutableListOf<String>()
    if (this != null) {
        val images = this.getAsJsonArray("images")
        if (images != null) {
            for (el in images) {
                if (el.isJsonPrimitive && !el.isJsonNull) {
                    val url = el.asString.trim()
                    if (url.isNotBlank()) result.add(url)
                }
            }
        }
    }
    // Every non-blank flat image is kept; only when there are none is a single nested topic image
    // added.
    if (result.isEmpty()) {
        firstImageFromTopic()?.let { result.add(it) }
    }
    return result
}

/** Extract moment/topic thumbnail from notification payload (flat or nested). */
fun JsonObject?.resolvePostThumbnail(): String? {
    // Same search order as resolvePostImages, but it stops at the first URL and then falls back to
    // flat cover-style keys.
    if (this != null) {
        val images = this.getAsJsonArray("images")
        if (images != null) {
            for (el in images) {
                if (el.isJsonPrimitive && !el.isJsonNull) {
                    val url = el.asString.trim()
                    if (url.isNotBlank()) return url
                }
            }
        }
    }
    firstImageFromTopic()?.let { return it }
    return this.notificationString(
        "content_url",
        "contentUrl",
        "moment_cover",
        "momentCover",
        "post_cover",
        "postCover",
        "cover",
        "thumbnail",
        "image",
    )
}

/**
 * Key order sets precedence, so target_id is preferred over moment_id or topic_id when both are
 * present.
 */
fun JsonObject?.resolveNotificationContentId(): String? =
    this.notificationString(
        "target_id",
        "targetId",
        "content_id",
        "contentId",
        "moment_id",
        "momentId",
        "activity_id",
        "activityId",
        "topic_id",
        "topicId",
    )

fun JsonObject?.resolveNotificationContentType(): String? =
    this.notificationString("target_type", "targetType", "content_type", "contentType")

/**
 * Aliases are lowercased before matching, but unknown values pass through unchanged, e.g. "VIDEO"
 * gives "topic", "Foo" stays "Foo", and blank gives "topic".
 */
fun normalizeNotificationContentType(raw: String): String = when (raw.lowercase()) {
    "moment", "topic" -> "topic"
    "activity" -> "activity"
    "program", "sf_program", "springfestival", "spring_festival" -> "sf_program"
    "dynamic", "moments" -> "topic"
    "video" -> "topic"
    else -> raw.ifBlank { "topic" }
}

fun resolveInteractionActionLabel(
    interactionType: String,
    contentType: String?,
    relatedType: String? = null,
    title: String? = null,
    content: String? = null,
): String {
    // A phrase parsed from content, then from title, beats the type-based mapping below.
    parseActorFromTitle(content)?.let { return normalizeActionLabel(it.second) }
    parseActorFromTitle(title)?.let { return normalizeActionLabel(it.second) }

    val rawType = contentType?.trim().orEmpty().ifBlank {
        relatedType?.trim().orEmpty()
    }
    val normalized = normalizeNotificationContentType(rawType)
    // For example, like with "springfestival" gives 赞了你的作品, while reply ignores the content type
    // and any other interaction type gets the generic label.
    return when (interactionType) {
        "like" -> when (normalized) {
            "activity" -> "赞了你的活动"
            "comment" -> "赞了你的评论"
            "sf_program" -> "赞了你的作品"
            else -> "赞了你的动态"
        }
        "comment" -> when (normalized) {
            "activity" -> "评论了你的活动"
            "sf_program" -> "评论了你的作品"
            else -> "评论了你的动态"
        }
        "reply" -> "回复了你的评论"
        else -> "互动了你的内容"
    }
}

/**
 * Folds the 点赞 and 话题 variants into the labels the type-based branch produces, e.g. 点赞了你的话题
 * becomes 赞了你的动态.
 */
private fun normalizeActionLabel(raw: String): String = when (raw) {
    "评论了你的话题" -> "评论了你的动态"
    "赞了你的话题" -> "赞了你的动态"
    "点赞了你的动态" -> "赞了你的动态"
    "点赞了你的话题" -> "赞了你的动态"
    "点赞了你的作品" -> "赞了你的作品"
    "点赞了你的活动" -> "赞了你的活动"
    else -> raw
}
