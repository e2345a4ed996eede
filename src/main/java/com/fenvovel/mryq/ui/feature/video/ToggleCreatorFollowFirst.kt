/*
 * Follows or unfollows a creator through the social repository, picking the call from the current
 * state. On success it updates the screen's followed-id set and the shared follow store. On error
 * a toast shows the exception message or a fallback.
 */
package com.fenvovel.mryq.ui.feature.video

import android.content.Context
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.profile.UserFollowStateStore
import com.fenvovel.mryq.utils.CustomToast

private suspend fun toggleCreatorFollow(
    isFollowingCreator: Boolean,
    socialRepository: com.fenvovel.mryq.data.repository.SocialRemoteRepository,
    creatorId: String,
    context: Context,
    followingUserIdsState: androidx.compose.runtime.MutableState<Set<String>>,
) {
    when (
        val result = if (isFollowingCreator) {
            socialRepository.unfollowUser(creatorId)
        } else {
            socialRepository.followUser(creatorId)
        }
    ) {
        is NetworkResult.Success -> {
            // A new set is assigned rather than mutated so the state sees a changed value. Adding
            // an id already present leaves the set unchanged.
            followingUserIdsState.value =
                if (isFollowingCreator) followingUserIdsState.value - creatorId else followingUserIdsState.value + creatorId
            UserFollowStateStore.set(creatorId, !isFollowingCreator)
        }
        is NetworkResult.Error -> CustomToast.failure(context, result.exception.message ?: "操作失败")
    }
}
