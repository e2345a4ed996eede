/*
 * Renders one page of a paged program feed. Each page shows a video, a cover image or a
 * placeholder, and only the page the pager currently shows also gets an action column and bottom
 * info. The class captures shared snapshot maps keyed by program id for likes, favorites, comment
 * counts and detail records, plus a followed-user set. Every read prefers a map entry and falls
 * back to the item's own fields. Taps launch coroutines on the supplied scope that call toggle
 * helpers, which are handed those maps and the follow state. Comment and share only set sheet
 * flags owned by the caller, and preview mode leaves the action column out.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.resolvedCommentCount
import com.fenvovel.mryq.api.content.resolvedCreator
import com.fenvovel.mryq.api.content.resolvedCreatorAvatar
import com.fenvovel.mryq.api.content.resolvedLikeCount
import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.ui.feature.video.VideoPlayer
import com.fenvovel.mryq.ui.navigation.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the shared per-id state and callbacks for every page, so one instance can serve all pages;
 * it is invoked as pager page content with the page index.
 */
internal class CommunitySpringGalaDetailPage(
    private val programList: List<ProgramItem>,
    private val pagerState: PagerState,
    private val likedById: SnapshotStateMap<String, Boolean>,
    private val likeCountById: SnapshotStateMap<String, Int>,
    private val collectedById: SnapshotStateMap<String, Boolean>,
    private val collectCountById: SnapshotStateMap<String, Int>,
    private val commentCountById: SnapshotStateMap<String, Int>,
    private val programDetailById: SnapshotStateMap<String, ProgramItem>,
    private val currentUserId: String?,
    private val followingUserIds: MutableState<Set<String>>,
    private val isPreview: Boolean,
    private val scope: CoroutineScope,
    private val api: ContentApiService,
    private val context: Context,
    private val showCommentSheet: MutableState<Boolean>,
    private val showShareSheet: MutableState<Boolean>,
    private val onNavigate: (String) -> Unit,
    private val socialRepository: SocialRemoteRepository,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, pageIndex: Int) {
        // Indexes directly, so pageIndex must lie within programList or this throws.
        val item = programList[pageIndex]
        // Null URLs become empty strings so the blank checks below can pick the media branch.
        val videoUrl = item.video_url.orEmpty()
        val coverUrl =
            item.cover_image.orEmpty()
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Video takes priority over cover. An item with a cover but a blank video URL
                // shows the image, and one with both blank shows the placeholder text.
                if (videoUrl.isNotBlank()) {
                    // Second argument is true only while this page is the pager's current page, so
                    // off-screen pages that the pager keeps composed receive false.
                    VideoPlayer(
                        videoUrl,
                        pagerState.currentPage == pageIndex,
                    )
                } else if (coverUrl.isNotBlank()) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = "暂无视频",
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 14.sp,
                        )
                    }
                }
                // Overlays are composed only for the visible page, and neighbouring pages show
                // media alone. The check re-runs whenever currentPage changes.
                if (pagerState.currentPage == pageIndex) {
                    // A missing item skips the overlay by returning from the Box content rather
                    // than from invoke.
                    val currentItem = programList.getOrNull(pageIndex) ?: return@Box
                    val itemKey = currentItem.id
                    // A local map entry overrides the server flag. With no entry and is_voted null
                    // or false, liked is false.
                    val liked = likedById[itemKey] ?: (currentItem.is_voted == true)
                    val likeCount = likeCountById[itemKey] ?: resolvedLikeCount(currentItem)
                    val collected = collectedById[itemKey] ?: (currentItem.is_favorited == true)
                    // Both missing gives 0. A map entry of 3 wins over favorite_count 10.
                    val collectCount = collectCountById[itemKey] ?: (currentItem.favorite_count ?: 0)
                    val commentCount = commentCountById[itemKey] ?: resolvedCommentCount(currentItem)
                    // A loaded detail record replaces the list item for the creator and bottom
                    // info, while like and favorite state still fall back to the list item.
                    val detailItem = programDetailById[itemKey] ?: currentItem
                    // The creator's user_id is preferred, then the item's user_id, then trimmed,
                    // with null becoming "". For example, " 42 " becomes "42".
                    val targetUserId =
                        (resolvedCreator(detailItem).user_id
                            ?: detailItem.user_id)
                            ?.trim()
                            .orEmpty()
                    // A blank id never counts as self or followed. A null currentUserId also makes
                    // isSelf false for any non-blank creator.
                    val isSelf = targetUserId.isNotBlank() && targetUserId == currentUserId
                    val isFollowing = targetUserId.isNotBlank() && targetUserId in followingUserIds.value
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        if (!isPreview) {
                            // The lambda is rebuilt only when its keys change. The like state
                            // itself is not a key, because the helper receives the maps and the
                            // item rather than the current liked value.
                            val onLike =
                                remember(scope, itemKey, currentItem, api, context) {
                                    {
                                        scope.launch {
                                            toggleSpringGalaLike(
                                                likedById = likedById,
                                                currentId = itemKey,
                                                current = currentItem,
                                                likeCountById = likeCountById,
                                                ctx = context,
                                                api = api,
                                            )
                                        }
                                        // Returning Unit makes the lambda's type () -> Unit
                                        // instead of returning the launched Job.
                                        Unit
                                    }
                                }
                            val onCollect =
                                remember(scope, collected, api, itemKey, collectCount, context) {
                                    {
                                        scope.launch {
                                            toggleSpringGalaCollect(
                                                isFavorited = collected,
                                                collectedById = collectedById,
                                                currentId = itemKey,
                                                collectCountById = collectCountById,
                                                favoriteCount = collectCount,
                                                ctx = context,
                                                api = api,
                                            )
                                        }
                                        Unit
                                    }
                                }
                            val onComment =
                                remember(showCommentSheet) {
                                    { showCommentSheet.value = true }
                                }
                            val onShare =
                                remember(showShareSheet) {
                                    { showShareSheet.value = true }
                                }
                            // Tapping the creator navigates only for a non-blank id, and only when
                            // Routes.space returns a route.
                            val onCreatorClick =
                                remember(targetUserId, onNavigate) {
                                    {
                                        if (targetUserId.isNotBlank()) {
                                            Routes.space(targetUserId)?.let(onNavigate)
                                        }
                                    }
                                }
                            val onFollow =
                                remember(isSelf, targetUserId, scope, isFollowing, socialRepository, context) {
                                    {
                                        // Follow taps do nothing for the current user's own
                                        // programs or an unknown creator.
                                        if (!isSelf && targetUserId.isNotBlank()) {
                                            scope.launch {
                                                toggleSpringGalaFollow(
                                                    isFollowingCreator = isFollowing,
                                                    socialRepository = socialRepository,
                                                    creatorId = targetUserId,
                                                    ctx = context,
                                                    followingUserIds = followingUserIds,
                                                )
                                            }
                                        }
                                    }
                                }
                            // The follow button is hidden on the user's own programs. Counts shown
                            // here come from the map-or-item fallbacks above.
                            GalaProgramRightActions(
                                modifier =
                                    Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(start = 0.dp, top = 0.dp, end = 12.dp, bottom = 150.dp),
                                liked = liked,
                                collected = collected,
                                likeCount = likeCount,
                                collectCount = collectCount,
                                commentCount = commentCount,
                                onLike = onLike,
                                onCollect = onCollect,
                                onComment = onComment,
                                onShare = onShare,
                                creatorAvatarUrl = resolvedCreatorAvatar(detailItem),
                                showFollowButton = !isSelf,
                                followed = isFollowing,
                                onCreatorClick = onCreatorClick,
                                onFollowClick = onFollow,
                            )
                        }
                        // Bottom info is outside the preview check, so it still shows in preview
                        // mode, built from the detail record when one is loaded.
                        GalaProgramDetailBottomInfo(
                            program = detailItem,
                            videoTags = resolveGalaProgramVideoTags(detailItem),
                            modifier = Modifier.align(Alignment.BottomStart),
                        )
                    }
                }
            }
    }
}
