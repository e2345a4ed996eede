/*
 * Renders one page of a vertical video pager: the player for the item's URL and, only on the page
 * the pager currently shows, an overlay with creator, like, favorite, comment, share and follow
 * controls plus bottom info text. Like, favorite and comment states and counts are read first from
 * shared snapshot maps keyed by item id, with the item's own fields as fallback, so writes made by
 * the tap handlers redraw the page at once. A launched effect hands the page item and those maps
 * to loadSpringProgramDetail whenever the item's identity or the content type changes.
 * showSpringGalaVideoStyle picks one of two overlay layouts, and each tap handler launches its
 * network work on the caller's scope.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.mergeSpringFestivalLikeCount
import com.fenvovel.mryq.api.content.resolvedCommentCount
import com.fenvovel.mryq.api.content.resolvedCreator
import com.fenvovel.mryq.api.content.resolvedCreatorAvatar
import com.fenvovel.mryq.api.content.resolvedLikeCount
import com.fenvovel.mryq.api.content.resolvedProgramId
import com.fenvovel.mryq.api.content.withMergedCreator
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.ui.feature.springgala.GalaProgramDetailBottomInfo
import com.fenvovel.mryq.ui.feature.springgala.GalaProgramRightActions
import com.fenvovel.mryq.ui.feature.springgala.resolveGalaProgramVideoTags
import com.fenvovel.mryq.ui.feature.springgala.toggleSpringGalaCollect
import com.fenvovel.mryq.ui.feature.springgala.toggleSpringGalaFollow
import com.fenvovel.mryq.ui.navigation.Routes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * PagerScope extension for a single page index; all the maps and MutableStates are owned by the
 * caller, so a value written here is seen by every page that shows the same item id.
 */
@Composable
internal fun PagerScope.VideoScreenPagerContent(
    page: Int,
    pagerList: List<ProgramItem>,
    isFeedPagingEnabled: Boolean,
    effectiveActivitySeeded: Boolean,
    activeContentType: State<String>,
    singleVideoItem: MutableState<ProgramItem?>,
    initialUrl: String,
    api: ContentApiService,
    isMySpringGalaWorksFeed: Boolean,
    pagerState: PagerState,
    likedById: SnapshotStateMap<String, Boolean>,
    likeCountById: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    showSpringGalaVideoStyle: State<Boolean>,
    programDetailById: SnapshotStateMap<String, ProgramItem>,
    programDetailLoadedIds: SnapshotStateSet<String>,
    collectedById: SnapshotStateMap<String, Boolean>,
    collectCountById: SnapshotStateMap<String, Int>,
    commentCountById: SnapshotStateMap<String, Int>,
    viewModel: VideoFeedViewModel,
    currentUserId: String,
    hideCreatorFollowBadge: Boolean,
    context: Context,
    commentTargetId: MutableState<String?>,
    showCommentSheet: MutableState<Boolean>,
    onNavigate: (String) -> Unit,
    socialRepository: SocialRemoteRepository,
    tagsById: SnapshotStateMap<String, List<String>>,
    followingUserIds: MutableState<Set<String>>,
    showShareSheet: MutableState<Boolean>
) {
    // getOrNull yields null when page is past the end of pagerList, and every later use allows for
    // that null.
    val item = pagerList.getOrNull(page)
    // The effect restarts, cancelling the previous run, when the program id, creator avatar,
    // paging flag or content type changes; a null item still runs it with null keys.
    LaunchedEffect(item?.resolvedProgramId(), item?.resolvedCreatorAvatar(), isFeedPagingEnabled, activeContentType.value) {
        loadSpringProgramDetail(
            item = item,
            isFeedPagingEnabled = isFeedPagingEnabled,
            effectiveActivitySeeded = effectiveActivitySeeded,
            programDetailById = programDetailById,
            programDetailLoadedIds = programDetailLoadedIds,
            likedById = likedById,
            likeCountById = likeCountById,
            collectedById = collectedById,
            collectCountById = collectCountById,
            commentCountById = commentCountById,
            activeContentType = activeContentType,
            initialUrl = initialUrl,
            isMySpringGalaWorksFeed = isMySpringGalaWorksFeed,
            singleVideoItem = singleVideoItem,
            api = api
        )
    }
    // Blank when there is no item or no URL, which selects the placeholder text instead of the
    // player below.
    val videoUrl = item?.video_url.orEmpty()
    val isCurrentPage = pagerState.currentPage == page
    // Off-screen pages get a null item here, so their like state reads as false with count 0 and
    // they get no double-tap handler.
    val currentItem = if (isCurrentPage) pagerList.getOrNull(page) else null
    val currentId = currentItem?.id.orEmpty()
    // A value in likedById overrides the server flag; for example is_voted true but likedById[id]
    // = false reads as not liked.
    val currentLiked = if (isCurrentPage) likedById[currentId] ?: (currentItem?.is_voted == true) else false
    val currentLikeCount = if (isCurrentPage) likeCountById[currentId] ?: currentItem?.resolvedLikeCount() ?: 0 else 0
    // Double tap only likes; it never removes an existing like
    val currentDoubleTap = if (isCurrentPage && currentItem != null && videoUrl.isNotBlank() && currentId.isNotBlank() && currentId != "single") {
        // The lambda captures the liked flag and count by value, so the keys rebuild it whenever
        // they change; activeContentType is a State object whose value is read at tap time.
        remember(currentLiked, activeContentType, currentLikeCount, currentId, scope, api, showSpringGalaVideoStyle) {
            {
                if (!currentLiked) {
                    // Generic content is checked first; the spring branch also runs when the gala
                    // style is shown even if the type is not a spring one, and any other type
                    // ignores the double tap.
                    if (activeContentType.value.usesGenericContentInteractions()) {
                        likedById[currentId] = true
                        // The map is bumped before the request, e.g. a count of 9 shows 10 at
                        // once, while likeContentOnDoubleTap receives 9 as previousCount.
                        likeCountById[currentId] = currentLikeCount + 1
                        scope.launch { likeContentOnDoubleTap(likedById = likedById, likeCountById = likeCountById, pageItemId = currentId, previousCount = currentLikeCount, api = api, activeContentType = activeContentType) }
                    } else if (showSpringGalaVideoStyle.value || activeContentType.value.usesSpringFestivalInteractions()) {
                        likedById[currentId] = true
                        // The shown count comes from mergeSpringFestivalLikeCount with the pre-tap
                        // count and liked = true, not from a plain + 1.
                        likeCountById[currentId] = mergeSpringFestivalLikeCount(null, currentLikeCount, true)
                        scope.launch { likeSpringFestivalOnDoubleTap(likeCountById = likeCountById, likedById = likedById, pageItemId = currentId, previousCount = currentLikeCount, api = api) }
                    }
                }
            }
        }
    } else null

    // Clipping to a rectangle keeps the player and overlays inside this page's bounds in the
    // pager.
    Box(modifier = Modifier.fillMaxSize().clip(RectangleShape), contentAlignment = Alignment.TopStart) {
        if (videoUrl.isBlank()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "视频地址为空", color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
            }
        } else {
            VideoPlayer(
                url = videoUrl,
                isVisible = isCurrentPage,
                cacheKey = "${viewModel.feedSource.name}_${item?.resolvedProgramId().orEmpty()}_$videoUrl",
                onDoubleTap = currentDoubleTap
            )
        }
        // Overlays are composed only for the visible page.
        if (isCurrentPage) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Shadows the Int parameter with the item at the pager's current page; inside this
                // branch that index equals page.
                val page = pagerList.getOrNull(pagerState.currentPage)
                val currentId = page?.id.orEmpty()
                val currentLiked = likedById[currentId] ?: (page?.is_voted == true)
                val currentLikeCount = likeCountById[currentId] ?: page?.resolvedLikeCount() ?: 0
                val currentFavorited = collectedById[currentId] ?: (page?.is_favorited == true)
                val currentFavoriteCount = collectCountById[currentId] ?: page?.favorite_count ?: 0
                val currentCommentCount = commentCountById[currentId] ?: page?.resolvedCommentCount() ?: 0
                if (showSpringGalaVideoStyle.value && page != null) {
                    val detail = programDetailById[currentId]
                    // When loaded detail exists it is merged with the page item's creator;
                    // otherwise the page item is shown as is.
                    var resolvedPage = detail?.withMergedCreator(page) ?: page
                    val creatorId = resolvedPage.resolvedCreator()?.user_id ?: resolvedPage.user_id
                    // The self check and the following set both compare normalized ids, and a
                    // blank normalized id never counts as self or as followed.
                    val normalizedCreatorId = creatorId.normalizeUserId()
                    val isSelf = normalizedCreatorId.isNotBlank() && normalizedCreatorId == currentUserId
                    val isFollowing = normalizedCreatorId.isNotBlank() && followingUserIds.value.contains(normalizedCreatorId)
                    val creatorAvatar = resolvedPage.resolvedCreatorAvatar()
                    // The follow badge hides for the viewer's own work or when the caller asks to
                    // hide it.
                    val showFollowBadge = !isSelf && !hideCreatorFollowBadge
                    // Unlike the generic layout, this handler writes no map itself and leaves both
                    // the liked flag and the count to toggleSpringLike.
                    val onLikeTapSpring = remember(currentId, scope, currentLiked, currentLikeCount, api, context) { { if (currentId.isNotBlank() && currentId != "single") { scope.launch { toggleSpringLike(currentLiked, currentLikeCount, likedById, currentId, likeCountById, context, api) } } } }
                    val onFavoriteTapSpring = remember(currentId, scope, currentFavorited, currentFavoriteCount, api, context) { { if (currentId.isNotBlank() && currentId != "single") { scope.launch { toggleSpringGalaCollect(currentFavorited, collectedById, currentId, collectCountById, currentFavoriteCount, context, api) } } } }
                    // Records which item the comment sheet is for before opening it.
                    val onCommentTapSpring = remember(currentId, commentTargetId, showCommentSheet) { { if (currentId.isNotBlank() && currentId != "single") { commentTargetId.value = currentId; showCommentSheet.value = true } } }
                    // Keyless remember is enough because the lambda only writes into the
                    // MutableState the caller passed.
                    val onShareTapSpring = remember { { showShareSheet.value = true } }
                    val onFollowTapSpring = remember(normalizedCreatorId, isFollowing, scope, isSelf, socialRepository, context) { { if (!isSelf && normalizedCreatorId.isNotBlank()) { scope.launch { toggleSpringGalaFollow(isFollowing, socialRepository, normalizedCreatorId, context, followingUserIds) } } } }
                    // Routes.space may return null, in which case the tap does nothing.
                    val onNavigateCreatorSpring = remember(normalizedCreatorId, onNavigate) { { if (normalizedCreatorId.isNotBlank()) { Routes.space(normalizedCreatorId)?.let { onNavigate(it) } } } }
                    GalaProgramRightActions(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 150.dp),
                        isLiked = currentLiked,
                        isFavorited = currentFavorited,
                        likeCount = currentLikeCount,
                        favoriteCount = currentFavoriteCount,
                        commentCount = currentCommentCount,
                        onLikeTap = onLikeTapSpring,
                        onFavoriteTap = onFavoriteTapSpring,
                        onCommentTap = onCommentTapSpring,
                        onShareTap = onShareTapSpring,
                        creatorAvatar = creatorAvatar,
                        showFollowBadge = showFollowBadge,
                        isFollowing = isFollowing,
                        onAvatarTap = onNavigateCreatorSpring,
                        onFollowTap = onFollowTapSpring
                    )
                    // A cached tag list wins only when non-empty; an empty entry falls back to
                    // tags derived from the merged program.
                    val tags = tagsById[currentId]?.takeIf { it.isNotEmpty() } ?: resolveGalaProgramVideoTags(resolvedPage)
                    GalaProgramDetailBottomInfo(program = resolvedPage, videoTags = tags, modifier = Modifier.align(Alignment.BottomStart))
                } else {
                    val creator = page?.resolvedCreator()
                    val creatorId = creator?.user_id ?: page?.user_id
                    val normalizedCreatorId = creatorId.normalizeUserId()
                    val isSelf = normalizedCreatorId.isNotBlank() && normalizedCreatorId == currentUserId
                    val isFollowing = normalizedCreatorId.isNotBlank() && followingUserIds.value.contains(normalizedCreatorId)
                    val creatorAvatar = page?.resolvedCreatorAvatar()
                    val showFollowBadge = !isSelf && !hideCreatorFollowBadge
                    // Sits much lower than the gala layout's 150dp bottom offset.
                    val rightActionsModifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 28.dp)
                    val onNavigateCreatorProfile = remember(normalizedCreatorId, onNavigate) { { if (normalizedCreatorId.isNotBlank()) { Routes.space(normalizedCreatorId)?.let { onNavigate(it) } } } }
                    val onFollowTap = remember(normalizedCreatorId, isFollowing, scope, isSelf, socialRepository, context) { { if (!isSelf && normalizedCreatorId.isNotBlank()) { scope.launch { toggleSpringGalaFollow(isFollowing, socialRepository, normalizedCreatorId, context, followingUserIds) } } } }
                    // Generic content hands the whole toggle, state and count included, to
                    // likeVideoContent; spring content writes the maps first and then passes both
                    // the old and the new values to updateVoteLikeCount. Other content types and
                    // blank or "single" ids ignore the tap.
                    val onLikeTap = remember(currentId, activeContentType, scope, currentLiked, api, currentLikeCount, context) {
                        {
                            if (currentId.isNotBlank() && currentId != "single") {
                                if (activeContentType.value.usesGenericContentInteractions()) {
                                    scope.launch { likeVideoContent(currentLiked, likedById, currentId, likeCountById, currentLikeCount, context, api, activeContentType) }
                                } else if (activeContentType.value.usesSpringFestivalInteractions()) {
                                    // Update the UI first, then sync with the server
                                    val newLiked = !currentLiked
                                    likedById[currentId] = newLiked
                                    // e.g. unliking from 10 passes 10 with liked = false to
                                    // mergeSpringFestivalLikeCount rather than subtracting here.
                                    likeCountById[currentId] = mergeSpringFestivalLikeCount(null, currentLikeCount, newLiked)
                                    scope.launch { updateVoteLikeCount(likeCountById, currentId, currentLikeCount, newLiked, likedById, currentLiked, context, api) }
                                }
                            }
                        }
                    }
                    val onCommentTap = remember(currentId, commentTargetId, showCommentSheet) { { if (currentId.isNotBlank() && currentId != "single") { commentTargetId.value = currentId; showCommentSheet.value = true } } }
                    val onCollectTap = remember(currentId, activeContentType, scope, currentFavorited, api, currentFavoriteCount, context) {
                        {
                            if (currentId.isNotBlank() && currentId != "single") {
                                if (activeContentType.value.usesGenericContentInteractions()) {
                                    scope.launch { collectContentTask(currentFavorited, collectedById, currentId, collectCountById, currentFavoriteCount, context, api, activeContentType) }
                                } else if (activeContentType.value.usesSpringFestivalInteractions()) {
                                    // Update the UI first, then sync with the server
                                    val newFavorited = !currentFavorited
                                    collectedById[currentId] = newFavorited
                                    // Adds one when favoriting and removes one when unfavoriting,
                                    // never below zero: from 5 unfavorited the map shows 6, and
                                    // from 0 favorited it shows 0, not -1.
                                    collectCountById[currentId] = (currentFavoriteCount + if (!currentFavorited) 1 else -1).coerceAtLeast(0)
                                    // favoriteToggleTask gets the pre-tap flag and count, not the
                                    // optimistic ones just written.
                                    scope.launch { favoriteToggleTask(currentFavorited, collectedById, currentId, collectCountById, currentFavoriteCount, context, api) }
                                }
                            }
                        }
                    }
                    val onShareTap = remember { { showShareSheet.value = true } }
                    RightSideActions(
                        modifier = rightActionsModifier,
                        creatorAvatar = creatorAvatar,
                        showFollowBadge = showFollowBadge,
                        isFollowing = isFollowing,
                        onAvatarTap = onNavigateCreatorProfile,
                        onFollowTap = onFollowTap,
                        isLiked = currentLiked,
                        likeCount = currentLikeCount,
                        isFavorited = currentFavorited,
                        favoriteCount = currentFavoriteCount,
                        commentCount = currentCommentCount,
                        onLikeTap = onLikeTap,
                        onCommentTap = onCommentTap,
                        onCollectTap = onCollectTap,
                        onShareTap = onShareTap
                    )
                    // A 220dp gradient from transparent to 55% black behind the bottom info, drawn
                    // only in this layout.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(220.dp)
                            .background(
                                brush = Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.Black.copy(alpha = 0.55f)
                                    )
                                )
                            )
                    )
                    // With no cached tags and a null page, the list is empty.
                    val tags = tagsById[currentId]?.takeIf { it.isNotEmpty() } ?: page?.let { resolveGalaProgramVideoTags(it) }.orEmpty()
                    // The 88dp end padding keeps the text clear of the action column aligned at
                    // the bottom end.
                    VideoBottomInfo(
                        item = page,
                        tags = tags,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 12.dp, bottom = 24.dp, end = 88.dp)
                    )
                }
            }
        }
    }
}
