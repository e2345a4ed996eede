/*
 * Flips whether another user is followed. It picks unfollow or follow from the known state, and on
 * success writes the inverted state to both the view model and the shared UserFollowStateStore,
 * then reports through onResult.
 */
package com.fenvovel.mryq.ui.feature.interest.model

import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.feature.profile.UserFollowStateStore
import kotlinx.coroutines.CoroutineScope

internal class FollowUserToggle(
    private val isFollowing: Boolean,
    private val model: FriendViewModel,
    private val normalizedId: String,
    private val onResult: (success: Boolean, message: String) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val result = if (isFollowing) {
                model.socialRepository.unfollowUser(normalizedId)
            } else {
                model.socialRepository.followUser(normalizedId)
            }
            // For example, isFollowing true calls unfollowUser and, on success, stores false with
            // the unfollow message; false calls followUser and stores true.
            when (result) {
                is NetworkResult.Success -> {
                    model.setFollowState(normalizedId, !isFollowing)
                    UserFollowStateStore.set(normalizedId, !isFollowing)
                    onResult(true, if (isFollowing) "取消关注成功" else "关注成功")
                }

                is NetworkResult.Error -> {
                    // On error no follow state changes, and the message falls back to generic text
                    // when the exception carries none.
                    onResult(false, result.exception.message ?: "操作失败")
                }
            }
        } finally {
            // The user is no longer busy, whether the request succeeded or threw
            model.setBusyFollowUserIds(model.busyFollowUserIds - normalizedId)
        }
    }
}
