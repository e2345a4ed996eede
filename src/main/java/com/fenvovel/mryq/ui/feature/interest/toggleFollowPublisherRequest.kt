/*
 * Follows or unfollows a user depending on the current state, then reports success and a message
 * through onResult. It always releases the user's busy marker afterwards.
 */
package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.network.NetworkResult

private suspend fun InterestViewModel.toggleFollowPublisherRequest(
    isCurrentlyFollowing: Boolean,
    normalizedUserId: String,
    onResult: (Boolean, String) -> Unit
) {
    try {
        val response = if (isCurrentlyFollowing) {
            socialRepository.unfollowUser(normalizedUserId)
        } else {
            socialRepository.followUser(normalizedUserId)
        }

        when (response) {
            is NetworkResult.Success -> {
                // The cache is flipped only on success, so loadNearbyActivities keeps this state
                // when appending later pages.
                followingPublisherById[normalizedUserId] = !isCurrentlyFollowing
                onResult(true, if (!isCurrentlyFollowing) "关注成功" else "取消关注成功")
            }
            is NetworkResult.Error -> {
                onResult(false, response.exception.message ?: "网络错误，请稍后重试")
            }
        }
    } catch (e: Exception) {
        onResult(false, e.message ?: "网络错误，请稍后重试")
    } finally {
        // Removing the id in finally frees it for another toggle even after an error or exception.
        busyFollowUserIds = busyFollowUserIds - normalizedUserId
    }
}
