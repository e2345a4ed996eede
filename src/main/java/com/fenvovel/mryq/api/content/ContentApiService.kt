package com.fenvovel.mryq.api.content

import com.fenvovel.mryq.auth.AuthStorage

fun ProgramParticipant.displayName(): String? =
    sequenceOf(nickname, title, user_id)
        .mapNotNull { it?.trim() }
        .firstOrNull { it.isNotBlank() }

fun ProgramItem.resolvedProgramId(): String {
    // A blank id falls back to the first participant's non-blank program_id, or "" if there is
    // none.
    id.trim().takeIf { it.isNotBlank() }?.let { return it }
    return participants.orEmpty()
        .mapNotNull { it.program_id?.trim()?.takeIf { id -> id.isNotBlank() } }
        .firstOrNull()
        .orEmpty()
}

fun ProgramItem.normalizeFollowingFeedItem(): ProgramItem {
    val realId = resolvedProgramId()
    return copy(
        id = realId.ifBlank { id },
        is_voted = is_voted == true,
        creator = creator ?: run {
            // A creator is built from the flat fields only when at least one of them is present.
            if (nickname.isNullOrBlank() && avatar.isNullOrBlank() && user_id.isNullOrBlank()) {
                null
            } else {
                ProgramCreator(user_id, nickname, avatar, is_following)
            }
        },
    )
}

/**
 * Drops items with no video URL or no resolvable id.
 */
fun List<ProgramItem>.normalizePlayablePrograms(): List<ProgramItem> =
    map { it.normalizeFollowingFeedItem() }
        .filter { program ->
            program.video_url?.isNotBlank() == true && program.resolvedProgramId().isNotBlank()
        }

/**
 * The list is never empty, so the result is the largest count. For example, like_count 3, votes 7
 * and vote_count null give 7.
 */
fun ProgramItem.resolvedLikeCount(): Int =
    listOf(
        like_count,
        votes,
        vote_count ?: 0,
    ).maxOrNull() ?: 0

fun ProgramItem.resolvedCommentCount(): Int =
    comment_count ?: 0

/**
 * Strips an "ID:" prefix in any case, so "id: 42" and "42" compare equal.
 */
private fun normalizeProgramUserId(userId: String?): String =
    userId?.replace("ID:", "", ignoreCase = true)?.trim().orEmpty()

/**
 * Roles are matched trimmed and case-insensitively, and the first match wins.
 */
private fun ProgramItem.participantCreator(): ProgramParticipant? =
    participants?.firstOrNull { participant ->
        when (participant.role?.trim()?.lowercase()) {
            "initiator", "host", "owner", "creator" -> true
            else -> false
        }
    }

/**
 * Blankness is checked before trimming, and only the chosen value is trimmed.
 */
fun ProgramItem.resolvedCreatorAvatar(): String? =
    listOfNotNull(
        creator?.avatar,
        author?.avatar,
        author_avatar,
        avatar,
        participantCreator()?.avatar,
    ).firstOrNull { it.isNotBlank() }?.trim()

/**
 * Takes the first non-null flag, so an explicit false on creator overrides true further down.
 */
fun ProgramItem.resolvedIsFollowingCreator(): Boolean =
    listOfNotNull(
        creator?.is_following,
        author?.is_following,
        is_following,
        is_following_publisher,
    ).firstOrNull() ?: false

fun ProgramItem.resolvedCreator(): ProgramCreator =
    ProgramCreator(
        user_id = listOfNotNull(
            creator?.user_id,
            author?.user_id,
            user_id,
            author_id,
            participantCreator()?.user_id,
        ).firstOrNull { it.isNotBlank() }?.trim(),
        nickname = listOfNotNull(
            creator?.nickname,
            author?.nickname,
            nickname,
            author_name,
            participantCreator()?.nickname,
        ).firstOrNull { it.isNotBlank() }?.trim(),
        avatar = resolvedCreatorAvatar(),
        is_following = listOfNotNull(
            creator?.is_following,
            author?.is_following,
            is_following,
            is_following_publisher,
        ).firstOrNull(),
    )

fun ProgramItem.withCreatorInfoFallback(
    forceOwnProfile: Boolean = false,
): ProgramItem {
    val participantCreator = participantCreator()
    val currentUserId = normalizeProgramUserId(AuthStorage.userId)
    // AuthStorage is left out here, so ownership is judged only from the item's own IDs.
    val candidateUserId = normalizeProgramUserId(
        listOfNotNull(
            creator?.user_id,
            author?.user_id,
            user_id,
            author_id,
            participantCreator?.user_id,
        ).firstOrNull { it.isNotBlank() },
    )
    // The logged-in user's profile data is only used as a fallback for their own programs.
    val isSameUser = forceOwnProfile ||
        (currentUserId.isNotBlank() && candidateUserId.isNotBlank() && currentUserId == candidateUserId)

    val creatorName = listOfNotNull(
        creator?.nickname,
        author?.nickname,
        nickname,
        author_name,
        participantCreator?.nickname,
        if (isSameUser) AuthStorage.nickname else null,
    ).firstOrNull { it.isNotBlank() }?.trim()

    val creatorAvatar = listOfNotNull(
        creator?.avatar,
        author?.avatar,
        author_avatar,
        avatar,
        participantCreator?.avatar,
        if (isSameUser) AuthStorage.avatar else null,
    ).firstOrNull { it.isNotBlank() }?.trim()

    val creatorUserId = listOfNotNull(
        creator?.user_id,
        author?.user_id,
        user_id,
        author_id,
        participantCreator?.user_id,
        if (isSameUser) AuthStorage.userId else null,
    ).firstOrNull { it.isNotBlank() }?.trim()

    // Returns the item unchanged rather than attaching a creator with every field empty.
    if (
        creatorName.isNullOrBlank() &&
        creatorAvatar.isNullOrBlank() &&
        creatorUserId.isNullOrBlank()
    ) {
        return this
    }

    val mergedCreator = ProgramCreator(
        user_id = creatorUserId,
        nickname = creatorName,
        avatar = creatorAvatar,
        is_following = creator?.is_following ?: author?.is_following ?: is_following,
    )
    // An existing author keeps its other fields but takes the merged identity. A missing author
    // becomes the merged creator itself.
    val mergedAuthor = author?.copy(
        user_id = mergedCreator.user_id,
        nickname = mergedCreator.nickname,
        avatar = mergedCreator.avatar,
    ) ?: mergedCreator

    // The author_* fields keep any existing value, while user_id, nickname and avatar prefer the
    // merged ones.
    return copy(
        creator = mergedCreator,
        author = mergedAuthor,
        author_id = author_id ?: creatorUserId,
        author_name = author_name ?: creatorName,
        author_avatar = author_avatar ?: creatorAvatar,
        user_id = creatorUserId ?: user_id,
        nickname = creatorName ?: nickname,
        avatar = creatorAvatar ?: avatar,
    )
}

fun ProgramItem.withCreatorFollowing(isFollowing: Boolean): ProgramItem {
    val currentCreator = resolvedCreator().copy(is_following = isFollowing)
    val currentAuthor = author?.copy(is_following = isFollowing) ?: currentCreator
    return copy(
        creator = currentCreator,
        author = currentAuthor,
        user_id = currentCreator.user_id ?: user_id,
        is_following = isFollowing,
    )
}

/**
 * Current fields win, and the fallback fills only the nulls.
 */
fun ProgramItem.withMergedCreator(fallback: ProgramItem?): ProgramItem {
    val currentCreator = resolvedCreator()
    val fallbackCreator = fallback?.resolvedCreator()
    val mergedCreator = ProgramCreator(
        user_id = currentCreator.user_id ?: fallbackCreator?.user_id,
        nickname = currentCreator.nickname ?: fallbackCreator?.nickname,
        avatar = currentCreator.avatar ?: fallbackCreator?.avatar,
        is_following = currentCreator.is_following ?: fallbackCreator?.is_following,
    )
    if (
        mergedCreator.user_id.isNullOrBlank() &&
        mergedCreator.avatar.isNullOrBlank() &&
        mergedCreator.nickname.isNullOrBlank()
    ) {
        return this
    }
    return copy(
        creator = mergedCreator,
        user_id = mergedCreator.user_id ?: user_id,
    )
}

/**
 * 本地乐观计数与服务端 votes 合并：点赞时取较大值，取消时不低于本地计数。
 */
fun mergeSpringFestivalLikeCount(
    serverVotes: Int?,
    previousCount: Int,
    nextLiked: Boolean,
): Int {
    val optimistic = (previousCount + if (nextLiked) 1 else -1).coerceAtLeast(0)
    // Missing, zero or negative server votes are ignored. For example, unliking from 0 gives -1,
    // which is clamped to 0.
    val trustedServer = serverVotes?.takeIf { it > 0 } ?: return optimistic
    return if (nextLiked) {
        // For example, server 10 with a previous count of 5 gives max(10, 6) = 10.
        maxOf(trustedServer, optimistic)
    } else {
        // When unliking, the result always equals the optimistic count. For example, a previous
        // count of 5 gives 4 whatever the server reports.
        minOf(trustedServer, optimistic).coerceAtLeast(optimistic)
    }
}

/** 优先取第一个非空白的作者 ID。 */
fun TopicDetail.authorUserId(): String =
    listOfNotNull(
        author?.user_id,
        author?.id,
        author_id,
    ).firstOrNull { it.isNotBlank() }?.trim().orEmpty()

fun TopicDetail.authorNickname(): String? =
    listOfNotNull(
        author?.nickname,
        author_name,
    ).firstOrNull { it.isNotBlank() }?.trim()

fun TopicDetail.authorAvatar(): String? {
    return listOfNotNull(
        author?.avatar,
        author_avatar,
    ).firstOrNull { it.isNotBlank() }?.trim()
        ?: run {
            // The logged-in user's avatar is used only for their own topics.
            val currentUserId = AuthStorage.userId?.trim().orEmpty()
            val authorId = authorUserId().trim()
            if (
                currentUserId.isNotBlank() &&
                authorId.isNotBlank() &&
                currentUserId == authorId
            ) {
                AuthStorage.avatar?.trim()?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        }
}

fun TopicDetail.displayImages(): List<String> {
    val images = images.orEmpty()
        .map { it.trim() }
        .filter { it.isNotBlank() }
    if (images.isNotEmpty()) return images
    // Cover is read as a comma-separated list only when no images exist. For example, "a.jpg,
    // ,b.jpg" gives two entries.
    return cover
        ?.split(",")
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() }
        .orEmpty()
}

fun TopicDetail.isMomentContent(): Boolean =
    type.equals("moment", ignoreCase = true) || type.equals("dynamic", ignoreCase = true)
