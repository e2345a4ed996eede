/*
 * Renders the profile space header inside a lazy list, reading its display values from shared
 * mutable states and writing user actions back to them. The follow toggle checks the target id,
 * ignores taps while a request is in flight, and then calls the view model's follow or unfollow
 * method. On success, the callback records the new state in UserFollowStateStore, adjusts the fan
 * count locally and refreshes both counts from the user API. On failure, it restores the previous
 * follow state and shows an error toast.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SpaceHeaderItem(
    context: Context,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    spaceViewModel: SpaceViewModel,
    fansCount: MutableState<String>,
    scope: CoroutineScope,
    userApi: UserApiService,
    followCount: MutableState<String>,
    isMySpace: MutableState<Boolean>,
    userName: MutableState<String>,
    avatarUrl: MutableState<String>,
    userGender: MutableState<String>,
    userBio: MutableState<String>,
    isFollowed: MutableState<Boolean>,
    isFollowActionLoading: MutableState<Boolean>,
    showBlacklistSheet: MutableState<Boolean>,
    displayId: MutableState<String>
) {
    // Each state's value is read here, so the header recomposes when any of them changes; the
    // blacklist callback only raises the sheet flag.
    HeaderSection(
        isMySpace = isMySpace.value,
        userName = userName.value,
        avatarUrl = avatarUrl.value,
        userGender = userGender.value,
        userBio = userBio.value,
        fansCount = fansCount.value,
        followCount = followCount.value,
        isFollowed = isFollowed.value,
        isFollowActionLoading = isFollowActionLoading.value,
        context = context,
        onBack = onBack,
        onNavigate = onNavigate,
        onShowBlacklist = { showBlacklistSheet.value = true },
        onFollowToggle = {
            val targetUserId = displayId.value
            if (targetUserId.isBlank() || targetUserId == "未知") {
                // A blank id, or the placeholder compared above, stops the action before any state
                // is touched, so nothing needs rolling back.
                CustomToast.failure(context, "用户ID缺失，无法操作")
                return@HeaderSection
            }
            if (isFollowActionLoading.value) return@HeaderSection
            // Flip the follow state optimistically; the callbacks roll it back on failure.
            val currentlyFollowed = isFollowed.value
            isFollowed.value = !currentlyFollowed
            isFollowActionLoading.value = true
            if (!currentlyFollowed) {
                // The loading flag is cleared first in both outcomes, so a later tap is accepted
                // again after success or failure.
                spaceViewModel.followUser(targetUserId) { ok, msg ->
                    isFollowActionLoading.value = false
                    if (!ok) {
                        // Restores false, which was the follow state before this attempt.
                        isFollowed.value = false
                        CustomToast.failure(context, msg ?: "关注失败")
                    } else {
                        // Stores the confirmed state under the target id, then adds one to the
                        // shown fan count before fetching fresh counts from the user API.
                        UserFollowStateStore.set(targetUserId, true)
                        updateFansCountOptimistic(fansCount, 1)
                        refreshSocialCounts(scope, userApi, fansCount, followCount, targetUserId)
                        CustomToast.success(context, "关注成功")
                    }
                }
            } else {
                // Mirrors the follow path, but it subtracts one from the fan count and rolls back
                // to true on failure.
                spaceViewModel.unfollowUser(targetUserId) { ok, msg ->
                    isFollowActionLoading.value = false
                    if (!ok) {
                        isFollowed.value = true
                        CustomToast.failure(context, msg ?: "取消关注失败")
                    } else {
                        UserFollowStateStore.set(targetUserId, false)
                        updateFansCountOptimistic(fansCount, -1)
                        refreshSocialCounts(scope, userApi, fansCount, followCount, targetUserId)
                        CustomToast.success(context, "取消关注成功")
                    }
                }
            }
        }
    )
}
