package com.fenvovel.mryq.ui.feature.video

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.resolvedCreatorAvatar
import com.fenvovel.mryq.api.content.resolvedProgramId
import com.fenvovel.mryq.api.content.withMergedCreator

/**
 * Sets up interaction state for the item, then fetches its detail counts at most once per id.
 */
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
    val currentItem = item ?: return
    // Runs before any skip check, so it applies even when no detail fetch follows.
    ensureItemState(
        likedById = likedById,
        likeCountById = likeCountById,
        collectedById = collectedById,
        collectCountById = collectCountById,
        commentCountById = commentCountById,
        item = currentItem
    )
    val id = currentItem.resolvedProgramId()
    if (id.isBlank() || id == "single" || !isFeedPagingEnabled || effectiveActivitySeeded) return
    if (!activeContentType.value.usesSpringFestivalInteractions()) return
    val cached = programDetailById[id]
    // Ids already loaded are not fetched again; only a missing creator avatar is filled in from
    // the list item.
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
    // Marked before the suspending fetch, so a repeat call for the same id returns early instead
    // of starting a second request.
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
