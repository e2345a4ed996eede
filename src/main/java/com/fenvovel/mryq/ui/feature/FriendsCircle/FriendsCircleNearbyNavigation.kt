/*
 * Decides what tapping a nearby feed item does, then carries it out. resolveNearbyClickAction
 * chooses an action from the item alone. resolveNearbyClickActionWithParticipation keeps that
 * choice when it is a group-chat entry; otherwise it asks the activity repository for
 * participation and detail data and may switch to a group-chat entry.
 * handleNearbyContentClickAction turns the chosen action into a route for onNavigate, or passes
 * the item to onShowJoinSheet. A null result means no action fits the item.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import com.fenvovel.mryq.api.content.NearbyContentItem
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.model.isCurrentUserOrganizer
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.navigation.Routes

internal fun resolveNearbyClickAction(
    item: NearbyContentItem,
    target: NearbyContentClickTarget
): NearbyContentClickAction? {
    // Ids are trimmed and null becomes empty, so an id made only of spaces counts as missing
    // below.
    val groupId = item.groupId?.trim().orEmpty()
    val activityId = item.activityId?.trim().orEmpty()
    return when {
        // Branch order matters: direct chat entry wins even when an activity id exists. The chat
        // name follows the tapped element: displayGroupName for group rows, displayTitle for
        // activity rows.
        item.canDirectEnterGroupChat() && groupId.isNotBlank() -> {
            NearbyContentClickAction.EnterGroupChat(
                groupId = groupId,
                groupName = when (target) {
                    NearbyContentClickTarget.GROUP_ITEM -> item.displayGroupName
                    NearbyContentClickTarget.ACTIVITY_ITEM -> item.displayTitle
                }
            )
        }

        // A group row tied to an activity opens the join sheet instead of navigating.
        target == NearbyContentClickTarget.GROUP_ITEM && activityId.isNotBlank() -> {
            NearbyContentClickAction.ShowGroupJoinSheet(item)
        }

        target == NearbyContentClickTarget.ACTIVITY_ITEM && activityId.isNotBlank() -> {
            NearbyContentClickAction.OpenActivityDetail(activityId)
        }

        else -> null
    }
}

/**
 * Like [resolveNearbyClickAction], but also lets registered users and organizers enter the
 * activity's group chat, using the participation and detail data fetched from the server.
 */
internal suspend fun resolveNearbyClickActionWithParticipation(
    item: NearbyContentItem,
    target: NearbyContentClickTarget,
    activityRemoteRepository: ActivityRemoteRepository
): NearbyContentClickAction? {
    val baseAction = resolveNearbyClickAction(item, target)
    // A direct group-chat result needs no network calls.
    if (baseAction is NearbyContentClickAction.EnterGroupChat) {
        return baseAction
    }

    val activityId = item.activityId?.trim().orEmpty()
    if (activityId.isBlank()) {
        // With no activity id there is nothing to look up, so the item-only result is used.
        return resolveNearbyClickAction(item, target)
    }

    // The two lookups run one after the other; a failed call gives null, which drops that evidence
    // instead of aborting.
    val participation = when (val result = activityRemoteRepository.getActivityParticipation(activityId)) {
        is NetworkResult.Success -> result.data
        is NetworkResult.Error -> null
    }
    val isRegistered = participation?.isRegistered() == true
    val activityDetail = when (val result = activityRemoteRepository.getActivityDetail(activityId)) {
        is NetworkResult.Success -> result.data
        is NetworkResult.Error -> null
    }
    // The item's group id is preferred; the detail's group_id is used only when the item's is null
    // or blank.
    val groupId = item.groupId?.trim()?.ifBlank { null }
        ?: activityDetail?.group_id?.trim()?.ifBlank { null }

    // Any one signal is enough. Example: participation call fails, but the detail has
    // is_registered true and a group id, so chat is entered.
    val shouldEnterGroup = !groupId.isNullOrBlank() && (
        isRegistered
            || activityDetail?.is_registered == true
            || activityDetail?.isCurrentUserOrganizer() == true
            || item.isCurrentUserOrganizer()
        )

    // shouldEnterGroup requires a non-blank groupId, which is why the !! below holds.
    return if (shouldEnterGroup) {
        NearbyContentClickAction.EnterGroupChat(
            groupId = groupId!!,
            groupName = when (target) {
                NearbyContentClickTarget.GROUP_ITEM -> item.displayGroupName
                NearbyContentClickTarget.ACTIVITY_ITEM -> item.displayTitle
            }
        )
    } else {
        // Otherwise the item-only result applies, such as the join sheet or activity detail.
        resolveNearbyClickAction(item, target)
    }
}

internal fun handleNearbyContentClickAction(
    action: NearbyContentClickAction,
    onNavigate: (String) -> Unit,
    onShowJoinSheet: (NearbyContentItem) -> Unit
) {
    // Only the join sheet skips routing; both other actions build a route string for onNavigate.
    when (action) {
        is NearbyContentClickAction.EnterGroupChat -> {
            onNavigate(Routes.groupChat(action.groupId, groupName = action.groupName))
        }

        is NearbyContentClickAction.OpenActivityDetail -> {
            onNavigate(Routes.activityDetail(action.activityId))
        }

        is NearbyContentClickAction.ShowGroupJoinSheet -> {
            onShowJoinSheet(action.item)
        }
    }
}
