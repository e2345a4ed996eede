/*
 * Follows or unfollows a creator through the repository, chosen by isFollowingCreator, and updates
 * the shared following set only after success. A failure only shows a toast and leaves the set
 * unchanged.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvovel.mryq.data.repository.SocialRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.utils.CustomToast

internal suspend fun toggleSpringGalaFollow(
    isFollowingCreator: Boolean,
    socialRepository: SocialRemoteRepository,
    creatorId: String,
    ctx: Context,
    followingUserIds: MutableState<Set<String>>,
) {
    val result = if (isFollowingCreator) {
        socialRepository.unfollowUser(creatorId)
    } else {
        socialRepository.followUser(creatorId)
    }
    when (result) {
        is NetworkResult.Success -> {
            // Assigns a new set instead of mutating one, so readers of the MutableState see the
            // change; minus on an absent ID or plus on a present one leaves the set as it was.
            followingUserIds.value = if (isFollowingCreator) {
                followingUserIds.value - creatorId
            } else {
                followingUserIds.value + creatorId
            }
        }
        is NetworkResult.Error -> {
            CustomToast.failure(ctx, result.exception.message ?: "操作失败")
        }
    }
}
