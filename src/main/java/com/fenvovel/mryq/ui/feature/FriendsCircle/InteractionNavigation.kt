/*
 * Turns friends-circle interaction notifications into route strings and keeps the shared state
 * those routes depend on. A raw notification becomes a target with a normalized content type. When
 * an item is tapped, topic-like items first store the comment highlight and moment preview, then
 * get a content route; that route may need a network call to find a video URL. Other items are
 * pinned in InteractionPinnedNotificationStore. mergeInteractionNotifications later puts the
 * pinned item first on page one.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.notification.NotificationItem
import com.fenvovel.mryq.api.notification.notificationString
import com.fenvovel.mryq.api.notification.resolveNotificationContentId
import com.fenvovel.mryq.api.notification.resolveNotificationContentType
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.feature.springgala.MomentDetailNavigationStore
import com.fenvovel.mryq.ui.navigation.CommentNavigation
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.ui.navigation.routes.SocialRoutes

/**
 * Prefers the type and id parsed from data, falling back to related_type (trimmed, lowercased) and
 * related_id; a blank id on both paths gives null. Comment id and video URL each take the first
 * key that matches, in the listed order.
 */
internal fun NotificationItem.resolveInteractionTarget(): InteractionContentTarget? {
    val data = data
    val contentType = resolveNotificationContentType(data)
        ?.takeIf { it.isNotBlank() }
        ?: related_type?.trim()?.lowercase().orEmpty()
    val contentId = resolveNotificationContentId(data)
        ?.takeIf { it.isNotBlank() }
        ?: related_id?.trim().orEmpty()
    if (contentId.isBlank()) return null
    val normalizedType = normalizeInteractionContentType(contentType)
    val commentId = data.notificationString("comment_id", "commentId", "parent_comment_id", "parentCommentId")
    val videoUrl = data.notificationString("video_url", "videoUrl", "url", "link")
    return InteractionContentTarget(contentId, normalizedType, commentId, videoUrl)
}

/**
 * Folds aliases into two canonical types: "dynamic" or "topic" becomes "moment", "program" becomes
 * "sf_program", blank becomes "moment", and "course" passes through unchanged.
 */
private fun normalizeInteractionContentType(raw: String): String = when (raw) {
    "moment", "dynamic", "moments" -> "moment"
    "sf_program", "spring_festival", "program", "springfestival" -> "sf_program"
    "video", "topic" -> "moment"
    else -> raw.ifBlank { "moment" }
}

internal fun FriendsCircleInteractionItem.shouldOpenComments(): Boolean = true

/**
 * For comments and replies, a whitespace-only commentId also gives null.
 */
internal fun FriendsCircleInteractionItem.highlightCommentId(): String? = when (type) {
    FriendsCircleInteractionType.LIKE -> null
    FriendsCircleInteractionType.COMMENT, FriendsCircleInteractionType.REPLY ->
        commentId?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Writes a pending highlight only when there is a comment id, so likes leave
 * InteractionCommentHighlightStore as it was.
 */
internal fun FriendsCircleInteractionItem.cacheHighlightForNavigation() {
    val targetCommentId = highlightCommentId() ?: return
    InteractionCommentHighlightStore.pending = (
        InteractionCommentHighlightStore.Highlight(
            commentId = targetCommentId,
            content = content,
            nickname = nickname,
            avatar = avatar,
            createdAt = time,
        )
    )
}

/**
 * 点赞 / 评论 / 回复：固定在通知列表顶部，并跳转到对应评论列表。
 * 话题类：直接进入话题详情并聚焦评论。
 */
internal fun FriendsCircleInteractionItem.opensTopicDetailDirectly(): Boolean =
    when (contentType?.trim()?.lowercase().orEmpty()) {
        "moment", "topic", "dynamic" -> true
        else -> false
    }

internal fun FriendsCircleInteractionItem.prepareMomentDetailNavigation() {
    momentFeedPreview?.let { MomentDetailNavigationStore.put(it) }
}

/**
 * Topic-like items write both stores before routing, because resolveInteractionRoute may suspend
 * on a network call. Inside a detail list, other items return null. Otherwise the item is pinned
 * and the route is "like_list" for likes or "comment_list" for comments and replies.
 */
suspend fun resolveInteractionTapRoute(
    item: FriendsCircleInteractionItem,
    contentApi: ContentApiService? = null,
    inDetailList: Boolean = false,
): String? {
    if (item.opensTopicDetailDirectly()) {
        item.cacheHighlightForNavigation()
        item.prepareMomentDetailNavigation()
        return resolveInteractionRoute(item, contentApi)
    }
    if (inDetailList) return null

    InteractionPinnedNotificationStore.setPinned(item)
    return when (item.type) {
        FriendsCircleInteractionType.LIKE -> "like_list"
        FriendsCircleInteractionType.COMMENT, FriendsCircleInteractionType.REPLY ->
            "comment_list"
    }
}

/**
 * On page one with a pinned item, drops remote entries that match it by id, or by equal nickname,
 * time, content and type, then prepends it. For example, remote [A, B, C] with pinned B' sharing
 * B's id gives [B', A, C].
 */
internal fun mergeInteractionNotifications(
    remote: List<FriendsCircleInteractionItem>,
    pinned: FriendsCircleInteractionItem?,
    isFirstPage: Boolean,
): List<FriendsCircleInteractionItem> {
    if (!isFirstPage || pinned == null) return remote
    val rest = remote.filter { remoteItem ->
        remoteItem.id != pinned.id &&
            !(
                remoteItem.nickname == pinned.nickname &&
                    remoteItem.time == pinned.time &&
                    remoteItem.content == pinned.content &&
                    remoteItem.type == pinned.type
                )
    }
    return listOf(pinned) + rest
}

/**
 * Returns null when the id or type is blank. Spring festival, course and activity types return
 * inside the when, and unknown types go to activity detail. Only moment, topic and dynamic reach
 * the video or topic-post routes below.
 */
suspend fun resolveInteractionRoute(
    item: FriendsCircleInteractionItem,
    contentApi: ContentApiService? = null,
): String? {
    val contentId = item.contentId?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val contentType = item.contentType?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
    val openComments = item.shouldOpenComments()
    val highlightCommentId = item.highlightCommentId()
    val directVideoUrl = item.videoUrl?.trim()?.takeIf { it.isNotBlank() }

    when (contentType) {
        "spring_festival", "sf_program" ->
            return InterestRoutes.communitySpringGalaDetail(
                id = contentId,
                openComments = openComments,
                highlightCommentId = highlightCommentId,
            )

        "moment", "topic", "dynamic" -> Unit

        "course" ->
            return InterestRoutes.courseDetail(contentId)

        "activity" ->
            return if (!directVideoUrl.isNullOrBlank()) {
                CommonRoutes.video(
                    url = directVideoUrl,
                    type = "activity",
                    id = contentId,
                    openComments = openComments,
                    highlightCommentId = highlightCommentId,
                )
            } else {
                InterestRoutes.activityDetail(
                    id = contentId,
                    openComments = openComments,
                    highlightCommentId = highlightCommentId,
                )
            }

        else ->
            return InterestRoutes.activityDetail(
                id = contentId,
                openComments = openComments,
                highlightCommentId = highlightCommentId,
            )
    }

    // Without a video URL on the item, look it up from the topic detail.
    val resolvedVideoUrl = directVideoUrl
        ?: contentApi?.let { fetchTopicVideoUrl(it, contentId) }

    // A direct or fetched video URL opens the player typed as "moment".
    if (!resolvedVideoUrl.isNullOrBlank()) {
        return CommonRoutes.video(
            url = resolvedVideoUrl,
            type = "moment",
            id = contentId,
            openComments = openComments,
            highlightCommentId = highlightCommentId,
        )
    }

    return CommentNavigation.appendQuery(
        baseRoute = SocialRoutes.topicPost(id = contentId, contentType = "moment"),
        openComments = openComments,
        highlightCommentId = highlightCommentId,
    )
}

/**
 * A network error, a null body or a blank video_url each give null, which sends the caller to the
 * topic post route.
 */
private suspend fun fetchTopicVideoUrl(api: ContentApiService, topicId: String): String? =
    when (val result = safeApiCall { api.getTopicDetail(topicId) }) {
        is NetworkResult.Success -> result.data?.video_url?.trim()?.takeIf { it.isNotBlank() }
        is NetworkResult.Error -> null
    }
