/*
 * Connects feed items to moment detail screens. Before a route is followed, openMomentDetail and
 * preparePublishedMomentNavigation place the feed in an in-memory store:
 * MomentDetailNavigationStore for moments, VideoNavigationSeedStore for video. The destination can
 * then read the data by content id. The prepare call must therefore come before navigating to the
 * route from publishedMomentRoute. toMomentTopicDetail turns a feed item into a TopicDetail.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.Author
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.api.content.TopicStats
import com.fenvovel.mryq.ui.components.authorUserIdOrNull
import com.fenvovel.mryq.ui.components.contentIdOrNull
import com.fenvovel.mryq.ui.components.feedAuthorAvatar
import com.fenvovel.mryq.ui.components.feedAuthorNickname
import com.fenvovel.mryq.ui.components.feedDisplayImages
import com.fenvovel.mryq.ui.components.feedVideoRoute
import com.fenvovel.mryq.ui.components.isMomentFeed
import com.fenvovel.mryq.ui.components.normalizeFeedAuthor
import com.fenvovel.mryq.ui.feature.video.VideoNavigationSeedStore
import com.fenvovel.mryq.ui.feature.video.toVideoFeedSeed
import com.fenvovel.mryq.ui.navigation.Routes

/**
 * Returns null when the trimmed content id is blank. Author data is filled into both the nested
 * Author and the flat fields, and blank nicknames become null.
 */
fun FeedItemData.toMomentTopicDetail(): TopicDetail? {
    val resolvedId = contentIdOrNull()?.trim().orEmpty()
    if (resolvedId.isBlank()) return null
    val normalized = normalizeFeedAuthor()
    val images = feedDisplayImages()
    return TopicDetail(
        id = resolvedId,
        author = Author(
            id = normalized.authorUserIdOrNull(),
            nickname = normalized.feedAuthorNickname().takeIf { it.isNotBlank() },
            avatar = normalized.feedAuthorAvatar()
        ),
        authorId = normalized.authorUserIdOrNull(),
        authorNickname = normalized.feedAuthorNickname().takeIf { it.isNotBlank() },
        authorAvatar = normalized.feedAuthorAvatar(),
        content = content.orEmpty(),
        coverImage = (cover?.trim()?.takeIf { it.isNotBlank() } ?: images.joinToString(","))
            .takeIf { it.isNotBlank() },
        images = images.takeIf { it.isNotEmpty() },
        videoUrl = video_url,
        videoCover = video_cover,
        createdAt = created_at.orEmpty(),
        isLiked = is_liked == true,
        isCollected = is_favorited,
        status = status.orEmpty(),
        stats = TopicStats(comment_count, like_count, collect_count, share_count, 0),
        title = title.orEmpty(),
        type = type?.ifBlank { "moment" } ?: "moment",
        publishTime = created_at.orEmpty(),
        isAiGenerated = is_ai_generated
    )
}

/**
 * Does nothing for non-moment feeds or a missing id, and onNavigate is not called. The store write
 * comes first so the detail screen finds the feed.
 */
fun FeedItemData.openMomentDetail(onNavigate: (String) -> Unit) {
    if (!isMomentFeed()) return
    val contentId = contentIdOrNull() ?: return
    MomentDetailNavigationStore.put(this)
    onNavigate(Routes.topicPost(contentId, "moment"))
}

/** 归一化作者信息，类型为空时补为 moment。 */
fun FeedItemData.ensurePublishedMomentFeed(): FeedItemData {
    val normalized = normalizeFeedAuthor()
    val typeValue = normalized.type
    if (!typeValue.isNullOrBlank()) {
        return normalized
    }
    return normalized.copy(type = "moment")
}

/**
 * A video URL routes the seed to the video store instead. If toVideoFeedSeed returns null, nothing
 * is stored.
 */
fun FeedItemData.preparePublishedMomentNavigation() {
    val published = ensurePublishedMomentFeed()
    if (published.video_url.isNullOrBlank()) {
        MomentDetailNavigationStore.put(published)
    } else {
        published.toVideoFeedSeed()?.let(VideoNavigationSeedStore::put)
    }
}

/**
 * Branch order matters: a missing id gives null first, then video feeds get the video route. The
 * !! relies on the first branch having handled a null id.
 */
fun FeedItemData.publishedMomentRoute(): String? {
    val published = ensurePublishedMomentFeed()
    return when {
        published.contentIdOrNull() == null -> null
        !published.video_url.isNullOrBlank() -> published.feedVideoRoute()
        else -> Routes.topicPost(published.contentIdOrNull()!!, "moment")
    }
}
