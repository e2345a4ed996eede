/*
 * Builds VideoFeedSeed values from feed entries and program items, and turns seeds back into
 * ProgramItem. The following flag comes from the UserFollowStateStore record when there is one,
 * and otherwise from the API value. openFeedVideo puts the seed in VideoNavigationSeedStore before
 * navigating, so the destination can look it up by content id.
 */
package com.fenvovel.mryq.ui.feature.video

import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.ProgramCreator
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.resolvedCommentCount
import com.fenvovel.mryq.api.content.resolvedCreator
import com.fenvovel.mryq.api.content.resolvedIsFollowingCreator
import com.fenvovel.mryq.api.content.resolvedLikeCount
import com.fenvovel.mryq.ui.components.authorUserIdOrNull
import com.fenvovel.mryq.ui.components.contentIdOrNull
import com.fenvovel.mryq.ui.components.feedAuthorAvatar
import com.fenvovel.mryq.ui.components.feedAuthorNickname
import com.fenvovel.mryq.ui.components.feedVideoRoute
import com.fenvovel.mryq.ui.components.normalizeFeedAuthor
import com.fenvovel.mryq.ui.feature.profile.UserFollowStateStore

/**
 * Removes every "ID:" in any letter case, then trims; null gives "". Example: "id: 42 " becomes
 * "42".
 */
private fun normalizeAuthorUserId(userId: String?): String =
    userId?.replace("ID:", "", ignoreCase = true)?.trim().orEmpty()

/** 作者 / 创作者 id 的统一写法，与关注状态的本地记录同一规则（见 [normalizeAuthorUserId]）。 */
internal fun String?.normalizeUserId(): String = normalizeAuthorUserId(this)

/** 优先使用本地记录的关注状态，没有时回退到接口返回值 */
fun resolveAuthorFollowingStatus(
    authorUserId: String?,
    apiFollowing: Boolean
): Boolean {
    val uid = normalizeAuthorUserId(authorUserId)
    // A blank id skips the local lookup, so the API value is used.
    if (uid.isNotBlank()) {
        val local = UserFollowStateStore.isFollowing(uid)
        // A local record wins even when it is false, overriding the API value.
        if (local != null) return local
    }
    return apiFollowing
}

/**
 * Returns null without a content id; blank nickname, title or description become null.
 */
fun FeedItemData.toVideoFeedSeed(): VideoFeedSeed? {
    val contentId = contentIdOrNull() ?: return null
    val authorSource = normalizeFeedAuthor()
    val authorId = authorSource.authorUserIdOrNull()
    val authorNickname = authorSource.feedAuthorNickname().takeIf { it.isNotBlank() }
    val authorAvatar = authorSource.feedAuthorAvatar()
    val videoTitle = title?.trim()?.takeIf { it.isNotBlank() }
    val description = content?.trim()?.takeIf { it.isNotBlank() }
    return VideoFeedSeed(
        contentId = contentId,
        authorUserId = authorId,
        authorNickname = authorNickname,
        authorAvatar = authorAvatar,
        title = videoTitle,
        description = description,
        likeCount = like_count,
        commentCount = comment_count,
        collectCount = collect_count ?: 0,
        isLiked = is_liked == true,
        isFavorited = is_favorited == true,
        isFollowing = resolveAuthorFollowingStatus(
            authorSource.authorUserIdOrNull(),
            authorSource.user?.is_following == true
        )
    )
}

fun FeedItemData.openFeedVideo(onNavigate: (String) -> Unit) {
    // Without a route, nothing is stored and no navigation happens.
    val route = feedVideoRoute() ?: return
    // The seed is stored before navigating so the destination finds it; when there is no seed,
    // navigation still happens.
    toVideoFeedSeed()?.let(VideoNavigationSeedStore::put)
    onNavigate(route)
}

/** 把带视频地址的动态条目转为 ProgramItem。 */
fun FeedItemData.toMomentProgramItem(): ProgramItem? {
    // A missing or blank video URL gives null, as does a missing content id.
    val videoUrl = video_url?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val seed = toVideoFeedSeed() ?: return null
    return seed.toProgramItem(videoUrl)
}

/**
 * 在 [toMomentProgramItem] 的基础上带上条目的类型（小写）。
 */
fun FeedItemData.toVideoProgramItem(): ProgramItem? {
    val base = toMomentProgramItem() ?: return null
    val liveType = type?.lowercase()?.trim().orEmpty()
    // A blank type keeps the type that toProgramItem produced.
    if (liveType.isBlank()) return base
    return base.copy(type = liveType)
}

/**
 * likeCount fills both like_count and votes, and null title or description become empty text.
 */
fun VideoFeedSeed.toProgramItem(videoUrl: String): ProgramItem =
    ProgramItem(
        id = contentId,
        title = title.orEmpty(),
        description = description.orEmpty(),
        like_count = likeCount,
        votes = likeCount,
        is_favorited = isFavorited,
        is_voted = isLiked,
        favorite_count = collectCount,
        creator = if (
            authorUserId.isNullOrBlank() &&
            authorNickname.isNullOrBlank() &&
            authorAvatar.isNullOrBlank()
        ) {
            // A creator is built only when at least one of id, nickname or avatar is non-blank.
            null
        } else {
            ProgramCreator(
                user_id = authorUserId,
                nickname = authorNickname,
                avatar = authorAvatar,
                is_following = isFollowing
            )
        },
        user_id = authorUserId,
        author_avatar = authorAvatar,
        is_following = isFollowing,
        video_url = videoUrl
    )

/**
 * Never returns null; author fields and counts come from the resolved creator and counts, and null
 * favorite_count becomes 0.
 */
fun ProgramItem.toVideoFeedSeed(): VideoFeedSeed {
    val author = resolvedCreator(this)
    return VideoFeedSeed(
        contentId = id,
        authorUserId = author.user_id,
        authorNickname = author.nickname,
        authorAvatar = author.avatar,
        title = title,
        description = description,
        likeCount = resolvedLikeCount(this),
        commentCount = resolvedCommentCount(this),
        collectCount = favorite_count ?: 0,
        isLiked = is_voted == true,
        isFavorited = is_favorited == true,
        isFollowing = resolveAuthorFollowingStatus(
            resolvedCreator(this).user_id,
            resolvedIsFollowingCreator(this)
        )
    )
}
