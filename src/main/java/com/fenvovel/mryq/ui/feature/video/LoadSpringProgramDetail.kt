/*
 * Loads the server detail of the program in view for the Spring Festival feed and keeps the per-id
 * interaction maps in step with it. loadSpringProgramDetail first seeds the like, collect and
 * comment maps from the list item, then fetches detail at most once per id, tracked by
 * programDetailLoadedIds. refreshSpringProgramCounts then overwrites the counts and caches the
 * detail. All maps are snapshot state shared with the caller, so writes here recompose any UI
 * reading them.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.resolvedCommentCount
import com.fenvovel.mryq.api.content.resolvedCreatorAvatar
import com.fenvovel.mryq.api.content.resolvedLikeCount
import com.fenvovel.mryq.api.content.resolvedProgramId
import com.fenvovel.mryq.api.content.withMergedCreator
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

internal suspend fun loadSpringProgramDetail(
    item: ProgramItem?,
    isFeedPagingEnabled: Boolean,
    effectiveActivitySeeded: Boolean,
    programDetailById: SnapshotStateMap<String, ProgramItem>,
    programDetailLoadedIds: SnapshotStateSet<String>,
    likedById: SnapshotStateMap<String, Boolean>,
    likeCountById: SnapshotStateMap<String, Int>,
    collectedById: SnapshotStateMap<String, Boolean>,
    collectCountById: SnapshotStateMap<String, Int>,
    commentCountById: SnapshotStateMap<String, Int>,
    activeContentType: State<String>,
    initialUrl: String,
    isMySpringGalaWorksFeed: Boolean,
    singleVideoItem: MutableState<ProgramItem?>,
    api: ContentApiService
) {
    // With no item, nothing is seeded or fetched.
    val currentItem = item ?: return
    // Seeding runs before the guards below, so items that skip the detail fetch still get map
    // entries.
    ensureItemState(
        likedById = likedById,
        likeCountById = likeCountById,
        collectedById = collectedById,
        collectCountById = collectCountById,
        commentCountById = commentCountById,
        item = currentItem
    )
    val id = currentItem.resolvedProgramId()
    // No fetch for a blank or "single" id, when feed paging is off, or when
    // effectiveActivitySeeded is true.
    if (id.isBlank() || id == "single" || !isFeedPagingEnabled || effectiveActivitySeeded) return
    // Only content types for which usesSpringFestivalInteractions is true fetch detail.
    if (!activeContentType.value.usesSpringFestivalInteractions()) return
    val cached = programDetailById[id]
    // An id already marked loaded is not refetched, even if its earlier fetch failed; only the
    // avatar patch below can change its cache.
    if (id in programDetailLoadedIds) {
        // 缓存缺作者头像时，用列表项的作者信息补全
        if (cached != null &&
            cached.resolvedCreatorAvatar().isNullOrBlank() &&
            !currentItem.resolvedCreatorAvatar().isNullOrBlank()
        ) {
            programDetailById[id] = cached.withMergedCreator(currentItem)
        }
        return
    }
    // Marking the id before the suspend call means a second call for the same id during the
    // request returns early instead of firing a duplicate fetch.
    programDetailLoadedIds.add(id)
    refreshSpringProgramCounts(
        initialUrl = initialUrl,
        isMySpringGalaWorksFeed = isMySpringGalaWorksFeed,
        programDetailById = programDetailById,
        likedById = likedById,
        likeCountById = likeCountById,
        collectedById = collectedById,
        collectCountById = collectCountById,
        commentCountById = commentCountById,
        singleVideoItem = singleVideoItem,
        api = api,
        currentId = id,
        currentItem = currentItem
    )
}

/**
 * Seeds the interaction maps from the item's own fields; ids already in a map keep their local
 * value, so an optimistic toggle is never overwritten by the list item.
 */
private fun ensureItemState(
    likedById: SnapshotStateMap<String, Boolean>,
    likeCountById: SnapshotStateMap<String, Int>,
    collectedById: SnapshotStateMap<String, Boolean>,
    collectCountById: SnapshotStateMap<String, Int>,
    commentCountById: SnapshotStateMap<String, Int>,
    item: ProgramItem
) {
    val id = item.id
    if (id.isBlank()) return
    if (id !in likedById) likedById[id] = item.is_voted == true
    if (id !in likeCountById) likeCountById[id] = item.resolvedLikeCount()
    if (id !in collectedById) collectedById[id] = item.is_favorited
    if (id !in collectCountById) collectCountById[id] = item.favorite_count ?: 0
    if (id !in commentCountById) commentCountById[id] = item.resolvedCommentCount()
}

/**
 * 拉取节目详情，用服务端的点赞 / 收藏 / 评论数覆盖本地计数，并缓存详情（缺作者信息时用列表项补全）。
 * 单条播放时同时更新 singleVideoItem。失败时保留已有计数。
 */
private suspend fun refreshSpringProgramCounts(
    initialUrl: String,
    isMySpringGalaWorksFeed: Boolean,
    programDetailById: SnapshotStateMap<String, ProgramItem>,
    likedById: SnapshotStateMap<String, Boolean>,
    likeCountById: SnapshotStateMap<String, Int>,
    collectedById: SnapshotStateMap<String, Boolean>,
    collectCountById: SnapshotStateMap<String, Int>,
    commentCountById: SnapshotStateMap<String, Int>,
    singleVideoItem: MutableState<ProgramItem?>,
    api: ContentApiService,
    currentId: String,
    currentItem: ProgramItem
) {
    val result = safeApiCall { api.getSpringFestivalProgramDetail(currentId) }
    if (result !is NetworkResult.Success) return
    // Null data ends the refresh with the maps and cache unchanged.
    val detail = result.data?.withMergedCreator(currentItem) ?: return
    // 我的作品流与单条播放可能没有视频地址，沿用列表项或路由带来的地址
    val playable = if (detail.video_url.isNullOrBlank()) {
        // Fallback order is the list item's non-blank URL, then a non-blank initialUrl, else null.
        // For example, a blank detail URL and a blank item URL with a non-empty initialUrl yield
        // initialUrl.
        detail.copy(video_url = currentItem.video_url?.takeIf { it.isNotBlank() } ?: initialUrl.takeIf { it.isNotBlank() })
    } else {
        detail
    }
    programDetailById[currentId] = playable
    // Server values replace the seeded ones unconditionally here, unlike ensureItemState, which
    // never overwrites an existing entry.
    likedById[currentId] = playable.is_voted == true
    likeCountById[currentId] = playable.resolvedLikeCount()
    collectedById[currentId] = playable.is_favorited
    collectCountById[currentId] = playable.favorite_count ?: 0
    commentCountById[currentId] = playable.resolvedCommentCount()
    // singleVideoItem is replaced only when it currently shows this same program id.
    if (singleVideoItem.value?.resolvedProgramId() == currentId) {
        singleVideoItem.value = playable
    }
}
